/*
 * The value kinds MetricEncoder can write. copyValues returns a clone of the constant array.
 */
package com.rensarix.communication.amp.events;

public enum MetricDataType {
    String, UByte, UInt16, Double, Float, UInt32, UInt64, BitmaskUInt16, ByteArray;
    public static MetricDataType[] copyValues() {
        return values().clone();
    }
}
