/* Stand-in for the host's licence API: a part of the licence service that reports its state. */
package com.valbevan.fusionreactor.plugin.api;

import java.util.Map;

public interface IODLInfo
{
    String getTitle();

    Map<String, Object> getInfo();
}
