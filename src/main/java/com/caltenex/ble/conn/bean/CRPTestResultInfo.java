/*
 * Carries one test result as a list of pass flags and a parallel list of raw byte arrays, and
 * prints the raw arrays as hex in toString.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.ble.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

public class CRPTestResultInfo {

    /**
     * Both lists are copied, so clearing the caller's lists for a later test leaves this result as
     * delivered.
     */
    private List<Boolean> list;

    private List<byte[]> rawList;

    public CRPTestResultInfo(List<Boolean> list, List<byte[]> rawList) {
        this.list = new ArrayList<>(list);
        // The copy is shallow: the byte arrays themselves are still shared with the caller.
        this.rawList = new ArrayList<>(rawList);
    }

    public List<Boolean> getList() {
        return list;
    }

    public List<byte[]> getRawList() {
        return rawList;
    }

    /**
     * Unlike the constructor, the setters keep the given list itself, so later changes made by the
     * caller show through here.
     */
    public void setList(List<Boolean> list) {
        this.list = list;
    }

    public void setRawList(List<byte[]> rawList) {
        this.rawList = rawList;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");

        // Each array's hex is joined with commas and no trailing comma, so two arrays print as
        // [hex1,hex2] and an empty list prints as [].
        for (int i = 0; i < rawList.size(); i++) {
            byte[] bytes = rawList.get(i);
            sb.append(ByteUtils.byte2hex(bytes));

            if (i != rawList.size() - 1) {
                sb.append(",");
            }
        }

        sb.append("]");

        return "CRPTestResultInfo{" +
                "list=" + list +
                ", rawList=" + sb.toString() +
                '}';
    }
}
