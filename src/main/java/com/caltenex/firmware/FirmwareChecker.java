/*
 * Fetches the newest firmware version over HTTP and tells a callback whether it differs from the
 * given one. check reads the server URL from a system property, sends version and type as GET
 * parameters through HttpRequest, and handles the reply in a lambda. On a missing URL, a failed
 * request or an unreadable reply it only logs, and the callback is not called.
 */
package com.caltenex.firmware;

import com.caltenex.ble.conn.callback.CRPNewFirmwareVersionCallback;
import com.caltenex.ble.conn.type.CRPFirmwareCheckType;
import com.caltenex.ble.log.BleLog;
import com.caltenex.http.HttpRequest;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks the firmware server for the newest version. The server address is the setting
 * "caltenex.firmware.url" (a system property); without it no check is made. The server answers
 * {"version": "..."} for the given version and type.
 */
public class FirmwareChecker {

    public static final String SERVER_URL_PROPERTY = "caltenex.firmware.url";

    private FirmwareChecker() {
    }

    private static class InstanceHolder {
        private static final FirmwareChecker INSTANCE = new FirmwareChecker();
    }

    public static FirmwareChecker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void check(final String firmwareVersion, CRPFirmwareCheckType checkType,
                      final CRPNewFirmwareVersionCallback callback) {
        String serverUrl = System.getProperty(SERVER_URL_PROPERTY);
        if (serverUrl == null || serverUrl.isEmpty()) {
            BleLog.e("firmware check skipped: no " + SERVER_URL_PROPERTY);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("version", firmwareVersion);
        // checkType is sent as its String.valueOf text, so the server receives the enum's toString
        // result.
        params.put("type", String.valueOf(checkType));
        HttpRequest.sendGetWithParams(serverUrl, params, response -> {
            // A transport exception or a missing body stream ends the check here; only the status
            // code is logged.
            if (response.exception != null || response.stream == null) {
                BleLog.e("firmware check failed: " + response.statusCode);
                return;
            }
            try {
                // A reply without a version field gives an empty string, which the test below
                // treats as up to date.
                String latest = new JSONObject(readAll(response.stream)).optString("version", "");
                // A null callback still lets the request and parse run, but their result is
                // dropped.
                if (callback == null) {
                    return;
                }
                // Any non-empty version that differs from the current one counts as new, even a
                // lower one: "1.2" against "1.3" still reports "1.2".
                if (!latest.isEmpty() && !latest.equals(firmwareVersion)) {
                    callback.onNewFirmwareVersion(latest);
                } else {
                    callback.onLatestVersion();
                }
            } catch (Exception e) {
                BleLog.e("firmware check failed: " + e.getMessage());
            }
        });
    }

    /**
     * Reads 1024-byte chunks until read returns 0 or less, then closes the stream and decodes the
     * collected bytes as UTF-8.
     */
    private static String readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = stream.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        stream.close();
        return out.toString("UTF-8");
    }
}
