// Stand-in for the Epson ePOS2 SDK's Epos2Exception (a printer SDK, not rebuilt): carries the
// error status. ERR_PROCESSING, the only status the app names, is 6.
package com.epson.epos2;

public class Epos2Exception extends Exception {

    public static final int ERR_PROCESSING = 6;

    private final int errorStatus;

    public Epos2Exception(int errorStatus) {
        super("Epos2Exception status " + errorStatus);
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }
}
