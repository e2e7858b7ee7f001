/* Stand-in for the host's transaction registry API: the heap's figures at one moment (bytes). */
package com.valbevan.apm.transit.txn;

public interface HeapSnapshot
{
    /** Used heap as a whole percentage of the maximum. */
    int getUsedPercent();

    long getUsed();

    /** Maximum heap minus used heap. */
    long getFree();
}
