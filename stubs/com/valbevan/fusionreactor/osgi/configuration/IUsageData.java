/* Stand-in for the host's configuration API: the usage data service (the pages call none of its members). */
package com.valbevan.fusionreactor.osgi.configuration;

public interface IUsageData
{
}
