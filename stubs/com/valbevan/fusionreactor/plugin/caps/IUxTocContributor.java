/* Stand-in for the host's UI API: a service that adds entries to the web UI's table of contents. */
package com.valbevan.fusionreactor.plugin.caps;

import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;

import java.util.List;

public interface IUxTocContributor
{
    List<TOCElement> getTocContributions();
}
