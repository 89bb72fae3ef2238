package com.caltenex.transfer;

/**
 * Arbiter of the fdd6 bulk channel: flash-log export and recording download each take it before
 * they start, and the bytes that arrive on it go to whichever holds it.
 */
public class FlashLogNotifier {

    public enum ResourceKind {
        FLASH_LOG, RECORDING_FILE
    }

    private static ResourceKind owner;

    private FlashLogNotifier() {
    }

    public static synchronized boolean tryAcquire(ResourceKind kind) {
        if (owner != null && owner != kind) {
            return false;
        }
        owner = kind;
        return true;
    }

    /**
     * Only the current holder gives the channel up; a release by the other kind changes nothing.
     */
    public static synchronized void release(ResourceKind kind) {
        if (owner == kind) {
            owner = null;
        }
    }

    public static void dispatch(byte[] data) {
        ResourceKind current;
        synchronized (FlashLogNotifier.class) {
            current = owner;
        }
        if (current == ResourceKind.FLASH_LOG) {
            FlashLogExporter.getInstance().onDataReceived(data);
        } else if (current == ResourceKind.RECORDING_FILE) {
            RecordingTransfer.getInstance().onDataReceived(data);
        }
    }
}
