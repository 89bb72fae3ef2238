/*
 * Public-field holder for one HTTP call's status, length, streams and exception.
 */
package com.caltenex.http;

import java.io.InputStream;

public class HttpResponse {
    public int statusCode;

    public long contentLength;

    public InputStream stream;

    public InputStream errorStream;

    public Exception exception;
}
