/*
 * Delivers OTA progress to two registered callbacks, each at most once per registration. Each
 * setter stores its callback and clears its reported flag, so the next matching notify call fires
 * and later ones are ignored until a callback is set again. A notify that arrives before any
 * callback is set does nothing and does not use up the single report. The lazy holder class
 * creates the one shared instance on the first getInstance call.
 */
package com.caltenex.callback;

import com.caltenex.ble.conn.callback.CRPBootLoaderCallback;
import com.caltenex.ble.conn.callback.CRPOtaStateCallback;
import com.caltenex.ble.conn.type.CRPOtaState;
import com.caltenex.ble.conn.type.CRPOtaType;

public class OtaCallbackManager {

    private boolean dfuStateReported = false;
    private boolean dfuReported = false;
    private boolean bootLoaderReported = false;
    private CRPOtaStateCallback otaStateCallback;
    private CRPBootLoaderCallback bootLoaderCallback;

    private OtaCallbackManager() {
    }

    private static class InstanceHolder {
        private static final OtaCallbackManager INSTANCE = new OtaCallbackManager();
    }

    public static OtaCallbackManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setOtaStateCallback(CRPOtaStateCallback callback) {
        otaStateCallback = callback;
        dfuStateReported = false;
    }

    public void notifyDfuState(byte state, byte otaType) {
        // The flag is set before the callback runs, so a notify triggered from inside the callback
        // is ignored.
        if (otaStateCallback != null && !dfuStateReported) {
            dfuStateReported = true;
            otaStateCallback.onDfuState(CRPOtaState.getInstance(state), CRPOtaType.getInstance(otaType));
        }
    }

    public void setBootLoaderCallback(CRPBootLoaderCallback callback) {
        this.bootLoaderCallback = callback;
        bootLoaderReported = false;
    }

    public void notifyBootLoaderState(byte state) {
        if (bootLoaderCallback != null && !bootLoaderReported) {
            bootLoaderReported = true;
            // Only a state byte of exactly 1 maps to true; 0, 2 and negative values all report
            // false.
            bootLoaderCallback.onBootLoaderState(state == 1);
        }
    }
}
