/* Stand-in for the host's probe information API: the aggregate of the runtimes (ms) of its probe rounds. */
package com.valbevan.fusionreactor.plugin.probi;

import com.valbevan.apm.metro.api.AggregatePackage;

public interface IProbiInfomation
{
    AggregatePackage getAggregateInformation();
}
