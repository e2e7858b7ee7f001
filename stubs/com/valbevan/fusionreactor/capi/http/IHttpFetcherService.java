/* Stand-in for the host's HTTP API: the service that builds and sends HTTP requests. */
package com.valbevan.fusionreactor.capi.http;

import java.io.IOException;

public interface IHttpFetcherService
{
    IHttpRequestBuilder builder(String url);

    IHttpResponse execute(IHttpRequest request) throws IOException, HttpException;
}
