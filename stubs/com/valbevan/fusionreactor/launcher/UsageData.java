/* Stand-in for the host's usage data service: the pages only need it registered; it collects nothing. */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.fusionreactor.osgi.configuration.IUsageData;

public class UsageData implements IUsageData
{
}
