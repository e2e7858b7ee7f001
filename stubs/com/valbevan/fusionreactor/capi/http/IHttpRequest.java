/* Stand-in for the host's HTTP API: a request that is ready to send. */
package com.valbevan.fusionreactor.capi.http;

public interface IHttpRequest
{
}
