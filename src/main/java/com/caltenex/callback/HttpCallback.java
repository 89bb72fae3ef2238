package com.caltenex.callback;

import com.caltenex.http.HttpResponse;

/**
 * Receives the result of an HttpTask; a request that could not be made has response.exception set.
 */
public interface HttpCallback {

    void onResponse(HttpResponse response);
}
