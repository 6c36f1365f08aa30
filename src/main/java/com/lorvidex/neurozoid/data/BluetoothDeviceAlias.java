/*
 * Pairs a device serial number with its alias, both fixed in the constructor; Main matches
 * serialNo against the names of bonded devices.
 */
package com.lorvidex.neurozoid.data;

/**
 * A user-given alias for a device serial number.
 */
public class BluetoothDeviceAlias {

    private String serialNo;
    private String alias;

    public BluetoothDeviceAlias(String serialNo, String alias) {
        this.serialNo = serialNo;
        this.alias = alias;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getAlias() {
        return alias;
    }
}
