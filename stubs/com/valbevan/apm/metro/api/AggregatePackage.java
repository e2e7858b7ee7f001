/*
 * Stand-in for the host's metrics store API: the aggregate of a set of values (count, min, max,
 * sum, sum of squares, mean) with the times of its first and last update.
 */
package com.valbevan.apm.metro.api;

public class AggregatePackage
{
    private long count;
    private double min;
    private double max;
    private double sum;
    private double sumOfSquares;
    private long startUpdate;
    private long lastUpdate;

    public synchronized void update(double value)
    {
        long now = System.currentTimeMillis();
        if (count == 0)
        {
            min = value;
            max = value;
            startUpdate = now;
        }
        else
        {
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        count++;
        sum += value;
        sumOfSquares += value * value;
        lastUpdate = now;
    }

    /** Adds another package's values to this one. */
    public void integrate(AggregatePackage other)
    {
        long otherCount;
        double otherMin, otherMax, otherSum, otherSos;
        long otherStart, otherLast;
        synchronized (other)
        {
            otherCount = other.count;
            otherMin = other.min;
            otherMax = other.max;
            otherSum = other.sum;
            otherSos = other.sumOfSquares;
            otherStart = other.startUpdate;
            otherLast = other.lastUpdate;
        }
        if (otherCount == 0)
            return;
        synchronized (this)
        {
            if (count == 0)
            {
                min = otherMin;
                max = otherMax;
                startUpdate = otherStart;
                lastUpdate = otherLast;
            }
            else
            {
                min = Math.min(min, otherMin);
                max = Math.max(max, otherMax);
                startUpdate = Math.min(startUpdate, otherStart);
                lastUpdate = Math.max(lastUpdate, otherLast);
            }
            count += otherCount;
            sum += otherSum;
            sumOfSquares += otherSos;
        }
    }

    public synchronized long getCount()
    {
        return count;
    }

    public synchronized double getMin()
    {
        return min;
    }

    public synchronized double getMax()
    {
        return max;
    }

    public synchronized double getSum()
    {
        return sum;
    }

    public synchronized double getSumOfSquares()
    {
        return sumOfSquares;
    }

    /** sum / count; 0 when empty. */
    public synchronized double getMean()
    {
        return count == 0 ? 0 : sum / count;
    }

    /** The time (ms) between the first and the last update: the span that the values cover. */
    public synchronized long getTimeAccuracy()
    {
        return lastUpdate - startUpdate;
    }

    /** Epoch ms of the first update; 0 when empty. */
    public synchronized long getStartUpdate()
    {
        return startUpdate;
    }

    /** Epoch ms of the last update; 0 when empty. */
    public synchronized long getLastUpdate()
    {
        return lastUpdate;
    }
}
