/* Stand-in for the host's HTTP API: a request that could not be made or that was not answered as expected. */
package com.valbevan.fusionreactor.capi.http;

public class HttpException extends Exception
{
    public HttpException(String message)
    {
        super(message);
    }
}
