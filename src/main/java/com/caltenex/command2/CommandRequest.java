/*
 * An immutable description of one command. It holds a name and params for reporting, the payload
 * key that was sent, and a ResponseMatcher that decides whether a decoded reply string belongs to
 * it. The three-argument constructor uses an exact string match against the payload. withRange
 * copies the request with an offset and a count, which are otherwise 0.
 */
package com.caltenex.command2;

import com.caltenex.ble.conn.bean.CRPCommandTimeoutInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CommandRequest {

    /**
     * These defaults stay in place until withRange sets a range.
     */
    private static final long NO_OFFSET = 0;
    private static final long NO_COUNT = 0;

    private final String name;
    private final Map<String, String> params;
    private final String payload;
    private final ResponseMatcher matcher;
    private final String matchKey;
    private final long offset;
    private final long count;

    /**
     * Exact-match form: the reply must equal the payload, and matchKey stays null.
     */
    CommandRequest(String name, Map<String, String> params, String payload) {
        this(name, params, payload, exactMatcher(payload));
    }

    CommandRequest(String name,
                   Map<String, String> params,
                   String payload,
                   ResponseMatcher matcher) {
        this(name, params, payload, matcher, null, NO_OFFSET, NO_COUNT);
    }

    /**
     * Custom-matcher form with an extra key; offset and count stay 0.
     */
    CommandRequest(String name,
                   Map<String, String> params,
                   String payload,
                   ResponseMatcher matcher,
                   String matchKey) {
        this(name, params, payload, matcher, matchKey, NO_OFFSET, NO_COUNT);
    }

    private CommandRequest(String name,
                           Map<String, String> params,
                           String payload,
                           ResponseMatcher matcher,
                           String matchKey,
                           long offset,
                           long count) {
        this.name = name;
        // Null or empty params become a shared empty map. Other maps are copied into an
        // unmodifiable map, so later changes to the caller's map do not reach this request.
        if (params == null || params.isEmpty()) {
            this.params = Collections.emptyMap();
        } else {
            this.params = Collections.unmodifiableMap(new HashMap<>(params));
        }
        this.payload = payload;
        this.matcher = matcher;
        this.matchKey = matchKey;
        this.offset = offset;
        this.count = count;
    }

    /**
     * A null expected payload never matches, so a request built with a null payload rejects every
     * reply.
     */
    private static ResponseMatcher exactMatcher(String expected) {
        return response -> expected != null && expected.equals(response);
    }

    /**
     * 获取命令名称
     */
    public String getName() {
        return name;
    }

    /**
     * 获取命令参数
     */
    public Map<String, String> getParams() {
        return params;
    }

    /**
     * 获取匹配 key
     */
    String getMatchKey() {
        return matchKey;
    }

    String getPayload() {
        return payload;
    }

    CRPCommandTimeoutInfo toTimeoutInfo() {
        return new CRPCommandTimeoutInfo(name, params);
    }

    /**
     * Stays 0 unless the request was made by withRange.
     */
    long getOffset() {
        return offset;
    }

    long getCount() {
        return count;
    }

    /**
     * Returns a new request with the same name, params, payload, matcher and match key; this
     * instance is left unchanged.
     */
    CommandRequest withRange(long offset, long count) {
        return new CommandRequest(name, params, payload, matcher, matchKey, offset, count);
    }

    /**
     * Returns false when the matcher is null, e.g. when one was passed to the four-argument
     * constructor.
     */
    boolean matches(String response) {
        return matcher != null && matcher.matches(response);
    }
}
