/* Stand-in for the host's transaction registry API: turns a transaction context into a detail tab. */
package com.valbevan.apm.transit.api;

import java.util.Map;

public interface IContextRenderer
{
    ITransactionRenderer.ITransactionPage getTabPage(Context context, Map<String, String> settings);
}
