/* Stand-in for the host's licence API: the details that the licence server sent with the licence. */
package com.valbevan.fusionreactor.plugin.api;

import java.util.List;

public interface IODLServerMeta
{
    List<IMetaInfo> getMeta();
}
