/*
 * CommandRequest uses this test to decide whether a decoded reply string is its response.
 */
package com.caltenex.command2;

interface ResponseMatcher {

    boolean matches(String response);
}
