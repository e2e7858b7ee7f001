/* Stand-in for the host's metrics store API: the service that hands out the store. */
package com.valbevan.apm.metro.api.osgi;

import com.valbevan.apm.metro.api.IMetro;

public interface IMetroService
{
    IMetro service();
}
