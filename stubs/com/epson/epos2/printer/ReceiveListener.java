// Stand-in for the Epson ePOS2 SDK's ReceiveListener: told when a sent job has been printed.
package com.epson.epos2.printer;

public interface ReceiveListener {

    void onPtrReceive(Printer printer, int code, PrinterStatusInfo status, String printJobId);
}
