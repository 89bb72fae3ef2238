/*
 * A subtype of HttpCallback that adds no methods.
 */
package com.caltenex.callback;

public interface HttpListener extends HttpCallback {
}
