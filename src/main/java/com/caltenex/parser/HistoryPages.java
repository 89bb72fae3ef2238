package com.caltenex.parser;

import com.caltenex.ble.conn.proxy.BleWriteCharacteristicProxy;
import com.caltenex.ble.util.ByteUtils;
import com.caltenex.command.TimeCommand;
import com.caltenex.command2.CommandRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared by the heart rate, HRV and stress parsers. History lists are one leading byte and then
 * 5-byte records [value u8, device seconds u32 LE]. Timing history comes by day in pages
 * [day, index, u8 values]; pages 0 and 1 make the day, and addPage asks for index + 1 until the
 * last page arrived. A heart rate day holds one value per 5 minutes (288); an HRV or stress day one
 * per half hour (48), which is how the app places them.
 */
class HistoryPages {

    static final int LAST_INDEX = 1;
    static final int INTERVAL_MINUTES = 5;

    private final Map<Byte, List<Integer>> valuesByDay = new HashMap<>();
    private final PageRequest<byte[]> nextCommand;
    private final PageRequest<CommandRequest> nextRequest;

    /**
     * The two builders make the write and the expected reply of a request for a day's page.
     */
    HistoryPages(PageRequest<byte[]> nextCommand, PageRequest<CommandRequest> nextRequest) {
        this.nextCommand = nextCommand;
        this.nextRequest = nextRequest;
    }

    interface RecordFactory<T> {
        T create(long localTimeMillis, long deviceTimeMillis, int value);
    }

    interface PageRequest<T> {
        T build(byte day, byte index);
    }

    /**
     * Asks for the page after the one just received, unless that was the day's last page.
     */
    private void requestNextPage(byte[] data) {
        if (data == null || data.length < 2 || data[1] >= LAST_INDEX) {
            return;
        }
        byte day = data[0];
        byte nextIndex = (byte) (data[1] + 1);
        BleWriteCharacteristicProxy.getInstance().insertResponseCommandMessage(
                nextCommand.build(day, nextIndex), nextRequest.build(day, nextIndex));
    }

    static <T> List<T> parseRecords(byte[] data, RecordFactory<T> factory) {
        if (ByteUtils.isEmpty(data) || data.length % 5 != 1) {
            return null;
        }
        List<T> records = new ArrayList<>();
        for (int i = 1; i < data.length; i += 5) {
            long deviceTime = (ByteUtils.fourBytes2long(data, i + 1) & 0xFFFFFFFFL) * 1000L;
            records.add(factory.create(TimeCommand.toLocalTimeMillis(deviceTime), deviceTime,
                    ByteUtils.byte2int(data[i])));
        }
        return records;
    }

    static int parseFirstByte(byte[] data) {
        return ByteUtils.isEmpty(data) ? 0 : ByteUtils.byte2int(data[0]);
    }

    /**
     * Stores one page. Returns the day's values once its last page is in; else asks for the next
     * page and returns null.
     */
    List<Integer> addPage(byte[] data) {
        List<Integer> values = collect(data);
        if (values == null) {
            requestNextPage(data);
        }
        return values;
    }

    /**
     * Page 0 starts the day anew and a later page without it is dropped.
     */
    private synchronized List<Integer> collect(byte[] data) {
        if (data == null || data.length < 2) {
            return null;
        }
        byte day = data[0];
        int index = data[1];
        List<Integer> values = index == 0 ? new ArrayList<>() : valuesByDay.get(day);
        if (values == null) {
            return null;
        }
        valuesByDay.put(day, values);
        for (int i = 2; i < data.length; i++) {
            values.add(ByteUtils.byte2int(data[i]));
        }
        if (index < LAST_INDEX) {
            return null;
        }
        return valuesByDay.remove(day);
    }

    /**
     * Local midnight of the given history day in milliseconds.
     */
    static long dayStart(byte day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, -day);
        return calendar.getTimeInMillis();
    }
}
