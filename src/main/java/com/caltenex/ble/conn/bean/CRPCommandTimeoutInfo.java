/*
 * Immutable pair of a command name and its string parameters. The constructor copies the given
 * map, so later changes to the caller's map never reach getCommandParams, which returns a
 * read-only map.
 */
package com.caltenex.ble.conn.bean;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CRPCommandTimeoutInfo {

    private final String commandName;
    private final Map<String, String> commandParams;

    public CRPCommandTimeoutInfo(String commandName, Map<String, String> commandParams) {
        this.commandName = commandName;
        // Null and empty input both give the shared empty map, so getCommandParams never returns
        // null.
        if (commandParams == null || commandParams.isEmpty()) {
            this.commandParams = Collections.emptyMap();
        } else {
            this.commandParams = Collections.unmodifiableMap(new HashMap<>(commandParams));
        }
    }

    public String getCommandName() {
        return commandName;
    }

    public Map<String, String> getCommandParams() {
        return commandParams;
    }

}
