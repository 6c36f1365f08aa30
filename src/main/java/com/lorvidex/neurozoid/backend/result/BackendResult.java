/*
 * Holds the outcome of a backend call: a success flag plus an error code and message, which start
 * as 0 and empty and are filled either by the setters or by processError parsing a
 * semicolon-separated error string.
 */
package com.lorvidex.neurozoid.backend.result;

import android.text.TextUtils;

public class BackendResult {

    private boolean success;

    private int lastErrorCode = 0;

    private String lastErrorMessage = "";

    /**
     * Takes a boxed Boolean, so passing null throws NullPointerException on unboxing.
     */
    public BackendResult(Boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getLastErrorCode() {
        return lastErrorCode;
    }

    public void setLastErrorCode(int lastErrorCode) {
        this.lastErrorCode = lastErrorCode;
    }

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    public void setLastErrorMessage(String lastErrorMessage) {
        this.lastErrorMessage = lastErrorMessage;
    }

    /**
     * Example: "42;Bad input" gives code 42 and that message. For "7;;boom" the second field is
     * empty, so fields from the second on are joined on new lines with labels, giving
     * "ErrorMessage: \nException: boom". A non-numeric first field throws NumberFormatException.
     */
    public void processError(String res) {
        String[] errInfo = TextUtils.split(res, ";");
        if(errInfo.length > 0) lastErrorCode = Integer.valueOf(errInfo[0]);
        if(errInfo.length > 1) {
            lastErrorMessage = errInfo[1];
            if("".equals(lastErrorMessage)) {
                String[] errDesc = {"ErrorMessage", "Exception", "inputXML"};
                for(int i = 1; i < errInfo.length; i++) {
                    if(!"".equals(lastErrorMessage)) lastErrorMessage += "\n";
                    // Fields beyond the three labels are appended without a label.
                    if(i - 1 < errDesc.length) lastErrorMessage += errDesc[i - 1] + ": ";
                    lastErrorMessage += errInfo[i];
                }
            }
        }
    }
}
