/*
 * Reassembles a day's action-details history, which the device sends as packets indexed 0 to 7,
 * into one CRPActionDetailsInfo. startDay marks a day as receiving and drops stale packets.
 * parsePacket then stores each packet's payload under its index and, until index 7 arrives, asks
 * the sender for the next index. On the last packet the stored payloads are joined in index order,
 * the day's state is cleared and the result is returned. All public methods synchronize on the
 * instance because they share the packet map and the set of receiving days.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPActionDetailsInfo;
import com.caltenex.ble.conn.proxy.BleWriteCharacteristicProxy;
import com.caltenex.ble.conn.type.CRPHistoryDay;
import com.caltenex.ble.log.BleLog;
import com.caltenex.ble.util.ByteUtils;
import com.caltenex.command.ActionDetailsCommand;
import com.caltenex.command2.QueryCommands;
import com.caltenex.time.TodayTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActionDetailsAssembler {

    /**
     * Highest packet index accepted; a day's transfer ends when this index arrives, so a complete
     * day has MAX_INDEX + 1 packets.
     */
    private static final long MAX_INDEX = 7;

    /**
     * Sends the request for a given day and packet index; the public constructor supplies one that
     * queues a BLE query, and the other constructor takes any implementation.
     */
    interface ResponseSender {
        void send(byte day, byte index);
    }

    /**
     * Payload values per day, keyed by packet index; entries stay until the day is reset, finished
     * or started again.
     */
    private final Map<Byte, Map<Integer, List<Integer>>> packetsByDay = new HashMap<>();
    private final Set<Byte> receivingDays = new HashSet<>();


    private final ResponseSender sender;

    public ActionDetailsAssembler() {
        // Builds the query for the requested packet and queues it on the shared write proxy
        // together with its matching response command.
        this((day, index) -> {
            byte[] command = ActionDetailsCommand.buildQueryCmd(day, index);
            BleWriteCharacteristicProxy writeProxy = BleWriteCharacteristicProxy.getInstance();
            writeProxy.insertResponseCommandMessage(command, QueryCommands.queryActionDetails(day, index));
        });
    }

    private void sendNext(byte day, byte nextIndex) {
        sender.send(day, nextIndex);
    }

    ActionDetailsAssembler(ActionDetailsAssembler.ResponseSender sender) {
        this.sender = sender;
    }

    /**
     * Discards the packets received for the day and stops receiving it.
     *
     * @param day the day
     */
    public synchronized void resetDay(byte day) {
        packetsByDay.remove(day);
        receivingDays.remove(day);
    }

    public synchronized CRPActionDetailsInfo parsePacket(byte[] data) {
        if (data == null || data.length < 2) return null;
        byte day = data[0];
        byte index = data[1];

        // ignore unstarted and packet index out of range
        if (!receivingDays.contains(day) || index < 0 || index > MAX_INDEX) {
            return null;
        }

        BleLog.d("index: " + index);

        List<Integer> detailsByte = readIntList(data, 2);

        Map<Integer, List<Integer>> bodyMap = packetsByDay.get(day);
        if (packetsByDay.get(day) == null) {
            bodyMap = new HashMap<>();
            packetsByDay.put(day, bodyMap);
        }
        // A repeated index overwrites the earlier payload for that slot.
        bodyMap.put((int) index, detailsByte);

        // Index 7 ends the transfer even if earlier indexes never arrived; buildDetails then
        // returns null, and the day is reset either way.
        if (MAX_INDEX == index) {
            CRPActionDetailsInfo actionDetailsInfo = buildDetails(day, bodyMap);
            resetDay(day);
            return actionDetailsInfo;
        } else {
            // Each packet except the last triggers exactly one request for index + 1, so the
            // transfer advances one packet at a time.
            sendNext(day, (byte) (index + 1));
            return null;
        }
    }

    private List<Integer> readIntList(byte[] data, int offset) {
        if (data == null || data.length < offset) {
            return null;
        }

        List<Integer> values = new ArrayList<>();
        for (int i = offset; i < data.length; i++) {
            values.add(ByteUtils.byte2int(data[i]));
        }
        return values;
    }

    private CRPActionDetailsInfo buildDetails(byte day, Map<Integer, List<Integer>> bodyMap) {
        List<Integer> details = new ArrayList<>();
        for (int i = 0; i <= MAX_INDEX; i++) {
            List<Integer> body = bodyMap.get(i);
            if (body == null) {
                return null;
            }
            details.addAll(body);
        }

        // For today, entries after the current minute are zeroed: if getMinuteOfDay returns 600,
        // startPoint is 601 and every entry from position 601 on becomes 0.
        if (day == CRPHistoryDay.TODAY.getValue()) {
            int startPoint = TodayTime.getMinuteOfDay() + 1;
            if (startPoint < details.size()) {
                // Clear the unsynchronized data.
                for (int i = startPoint; i < details.size(); i++) {
                    details.set(i, 0);
                }
            }
        }

        return new CRPActionDetailsInfo(CRPHistoryDay.getInstance(day), details);
    }

    public synchronized boolean startDay(byte day) {
        // Set.add returns false when the day is already in progress, and in that case its
        // collected packets are kept.
        boolean wasAdded = receivingDays.add(day);
        if (!wasAdded) {
            // already started
            return false;
        }
        // drop packets left over from an earlier transfer of this day
        packetsByDay.remove(day);
        return true;
    }

    public synchronized void reset() {
        packetsByDay.clear();
        receivingDays.clear();
    }
}
