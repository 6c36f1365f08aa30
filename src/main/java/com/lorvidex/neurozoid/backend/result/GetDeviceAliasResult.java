/*
 * Adds to the backend result a list of Bluetooth device aliases that stays null until
 * setDeviceAliases is called, so callers must check for null.
 */
package com.lorvidex.neurozoid.backend.result;

import com.lorvidex.neurozoid.data.BluetoothDeviceAlias;

import java.util.List;

public class GetDeviceAliasResult extends BackendResult {

    private List<BluetoothDeviceAlias> deviceAliases = null;

    public List<BluetoothDeviceAlias> getDeviceAliases() {
        return deviceAliases;
    }

    public void setDeviceAliases(List<BluetoothDeviceAlias> deviceAliases) {
        this.deviceAliases = deviceAliases;
    }

    public GetDeviceAliasResult(Boolean success) {
        super(success);
    }
}
