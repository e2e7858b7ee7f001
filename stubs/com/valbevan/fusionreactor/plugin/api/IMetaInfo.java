/* Stand-in for the host's licence API: one detail that the licence server sent. */
package com.valbevan.fusionreactor.plugin.api;

public interface IMetaInfo
{
    String getSeverity();

    Object getTitle();

    String getMessage();
}
