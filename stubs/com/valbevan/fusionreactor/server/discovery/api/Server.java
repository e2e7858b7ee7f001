/* Stand-in for the host's server discovery API: the kinds of application server (JAVA: a plain Java server). */
package com.valbevan.fusionreactor.server.discovery.api;

public enum Server
{
    COLDFUSION, JAVA
}
