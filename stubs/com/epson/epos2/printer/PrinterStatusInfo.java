// Stand-in for the Epson ePOS2 SDK's PrinterStatusInfo: the app reads nothing from it.
package com.epson.epos2.printer;

public class PrinterStatusInfo {
}
