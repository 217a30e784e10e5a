// Stand-in for the Epson ePOS2 SDK's Discovery (a device search, not rebuilt): start reports each
// device paired with the phone's Bluetooth adapter as a DeviceInfo (its name, target "BT:" +
// address); stop without a running discovery throws Epos2Exception with status ERR_PROCESSING.
package com.epson.epos2.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.epson.epos2.Epos2Exception;

public class Discovery {

    private static boolean running;

    public static void start(Context context, FilterOption filter, DiscoveryListener listener) throws Epos2Exception {
        running = true;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            listener.onDiscovery(new DeviceInfo(device.getName(), "BT:" + device.getAddress()));
        }
    }

    public static void stop() throws Epos2Exception {
        if (!running) {
            throw new Epos2Exception(Epos2Exception.ERR_PROCESSING);
        }
        running = false;
    }
}
