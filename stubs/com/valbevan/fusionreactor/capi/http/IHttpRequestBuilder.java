/* Stand-in for the host's HTTP API: builds one request. */
package com.valbevan.fusionreactor.capi.http;

public interface IHttpRequestBuilder
{
    IHttpRequestBuilder withMethod(Method method);

    IHttpRequestBuilder withContentType(String contentType);

    IHttpRequestBuilder withHeader(String name, String value);

    IHttpRequestBuilder withEntity(String entity);

    IHttpRequestBuilder withTimeout(int millis);

    /** Send through the proxy that the host's settings name. */
    IHttpRequestBuilder enableProxy();

    /** Send through the proxy given. */
    IHttpRequestBuilder enableProxy(String host, int port, Auth auth, String user, String password, String workstation, String domain);

    IHttpRequest build();

    enum Method
    {
        POST, HEAD
    }

    enum Auth
    {
        NONE, BASIC, DIGEST, NTLM
    }
}
