package com.lorvidex.neurozoid.data;

import java.io.Serializable;

/**
 * The chosen Bluetooth device, passed between screens and the service: its name and address.
 */
public class BluetoothDeviceInfo implements Serializable {

    private String name;
    private String address;

    public BluetoothDeviceInfo(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
