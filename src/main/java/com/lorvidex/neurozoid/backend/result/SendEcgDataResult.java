/*
 * Adds to the backend result the ECG data response, which stays null until setEcgDataResponse
 * stores one.
 */
package com.lorvidex.neurozoid.backend.result;

import com.lorvidex.neurozoid.data.EcgDataResponse;

public class SendEcgDataResult extends BackendResult {

    private EcgDataResponse ecgDataResponse = null;

    public EcgDataResponse getEcgDataResponse() {
        return ecgDataResponse;
    }

    public void setEcgDataResponse(EcgDataResponse ecgDataResponse) {
        this.ecgDataResponse = ecgDataResponse;
    }

    public SendEcgDataResult(Boolean success) {
        super(success);
    }
}
