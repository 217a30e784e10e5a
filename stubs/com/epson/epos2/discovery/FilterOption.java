// Stand-in for the Epson ePOS2 SDK's FilterOption: takes the search settings the app sets; the
// stand-in Discovery searches the paired Bluetooth devices whatever they are.
package com.epson.epos2.discovery;

public class FilterOption {

    public void setPortType(int portType) {
    }

    public void setBroadcast(String broadcast) {
    }

    public void setDeviceModel(int deviceModel) {
    }

    public void setEpsonFilter(int epsonFilter) {
    }

    public void setDeviceType(int deviceType) {
    }
}
