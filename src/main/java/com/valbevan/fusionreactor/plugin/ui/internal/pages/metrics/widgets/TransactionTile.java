/*
 * Builds a six-cell tile summarising transactions of one flavor. The running count and its average
 * duration come from a Transit query. The recent finished count and its average come from the
 * Metro history series, and the total from that series' metrics when it is a TransactionSeries.
 * The recent slow count comes from the slow series. Each figure goes to a fixed tile position, and
 * the two averages and the slow count get a prominence from TileWidget.determineProminence with
 * fixed thresholds.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.metrics.widgets;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.TransactionSeries;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.template.sections.dashboard.widgets.DashboardWidget;
import com.valbevan.fusionreactor.plugin.template.sections.dashboard.widgets.TileWidget;
import com.valbevan.fusionreactor.plugin.ui.helpers.TransitHelper;

import java.util.List;

public class TransactionTile implements IWebWidget {

  @Override
  public DashboardWidget buildWidget(String id, String mode, String flavor, String agg, ITransit transit, IMetro metro) {
    TileWidget tileWidget = new TileWidget(id + flavor + "__" + mode, TransitHelper.flavorForDisplay(flavor));

    List<BaseTransaction> baseTransactions = transit.query(flavor, (short) 13);
    long running = baseTransactions.size();
    long runningAvg = calculateAvg(baseTransactions);

    Series<?> series = metro.getSeries("/transit/txntracker/" + flavor + "/history");
    // The history series must exist for this flavor, since a null here throws
    // NullPointerException. Both this count and the slow count pass 1000 * 60 (60000) to
    // getDiscreteValues.
    List<? extends Metric<?>> discreteValues = series.getDiscreteValues(1000 * 60);
    long recentFinished = discreteValues.size();
    long recentFinishedAvg = calculateMetroAvg(discreteValues);

    long total = 0;
    // Total stays 0 unless the history series is a TransactionSeries.
    if (series instanceof TransactionSeries) {
      total = ((TransactionSeries) series).getMetrics().getCount();
    }

    series = metro.getSeries("/transit/txntracker/" + flavor + "/slow");
    // A missing slow series counts as 0 slow transactions.
    long recentSlowCount = series == null ? 0 : series.getDiscreteValues(1000 * 60).size();

    tileWidget.setTopLeft("Running", String.valueOf(running), TileWidget.Prominence.low);
    tileWidget.setBottomLeft("Running Avg", String.valueOf(runningAvg), TileWidget.determineProminence(runningAvg, 8000, 12000));

    tileWidget.setTopMid("Request Load", String.valueOf(recentFinished), TileWidget.Prominence.low);
    tileWidget.setBottomMid("Request Load Avg", String.valueOf(recentFinishedAvg), TileWidget.determineProminence(recentFinishedAvg, 8000, 12000));

    tileWidget.setTopRight("Recent Slow", String.valueOf(recentSlowCount), TileWidget.determineProminence(recentSlowCount, 4, 8));
    tileWidget.setBottomRight("Total", String.valueOf(total), TileWidget.Prominence.low);

    return tileWidget;
  }

  /**
   * Values that are not BaseTransaction add nothing to the sum but still count in the divisor. For
   * example, durations 100 and 300 plus one other value give 400 / 3, cut to 133.
   */
  private long calculateMetroAvg(List<? extends Metric<?>> discreteValues) {
    if (discreteValues == null || discreteValues.size() == 0) {
      return 0L;
    }
    long sum = 0L;
    for (Metric<?> discreteValue : discreteValues) {
      Object value = discreteValue.getValue();
      if (value instanceof BaseTransaction) {
        sum += ((BaseTransaction) value).getDuration();
      }
    }
    return ((long) (sum / (double) discreteValues.size()));
  }

  private long calculateAvg(List<BaseTransaction> baseTransactions) {
    if (baseTransactions == null || baseTransactions.size() == 0) {
      return 0L;
    }
    long sum = 0;
    for (BaseTransaction baseTransaction : baseTransactions) {
      sum += baseTransaction.getDuration();
    }
    // The cast truncates the double result, so durations 5 and 6 give 5.5, returned as 5.
    return (long) (sum / (double) baseTransactions.size());
  }

}
