/* Stand-in for the host's HTTP API: the answer to a request. */
package com.valbevan.fusionreactor.capi.http;

import java.io.IOException;

public interface IHttpResponse extends AutoCloseable
{
    int statusCode();

    String entityToString() throws IOException;

    void close() throws IOException;
}
