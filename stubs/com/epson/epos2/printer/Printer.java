// Stand-in for the Epson ePOS2 SDK's Printer (a device, not rebuilt): the add* calls build the
// receipt's text; connect succeeds only for "BT:" + the address of a device paired with the
// phone's Bluetooth adapter; sendData prints the receipt on standard output, then calls the
// ReceiveListener; disconnect has no link to close, and clearCommandBuffer drops the receipt.
package com.epson.epos2.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.epson.epos2.Epos2Exception;

public class Printer {

    public static final int PARAM_DEFAULT = -2;
    public static final int ALIGN_CENTER = 1;
    public static final int LANG_ZH_CN = 2;
    public static final int LANG_ZH_TW = 3;

    private static final int ERR_CONNECT = 2;

    private final StringBuilder receipt = new StringBuilder();
    private ReceiveListener listener;

    public Printer(int printerSeries, int lang, Context context) {
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        this.listener = listener;
    }

    /**
     * Language, alignment and size are ignored here, whereas the SDK applies them to the print.
     */
    public void addTextLang(int lang) {
    }

    public void addTextAlign(int align) {
    }

    public void addTextSize(int width, int height) {
    }

    public void addText(String data) {
        receipt.append(data);
    }

    public void addFeedLine(int line) {
        for (int i = 0; i < line; i++) {
            receipt.append('\n');
        }
    }

    public void addCut(int type) {
        receipt.append("--------8<--------\n");
    }

    public void connect(String target, int timeout) throws Epos2Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && target != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (target.equals("BT:" + device.getAddress())) {
                    return;
                }
            }
        }
        throw new Epos2Exception(ERR_CONNECT);
    }

    public void sendData(int timeout) throws Epos2Exception {
        System.out.print(receipt);
        System.out.flush();
        if (listener != null) {
            // The listener runs inside sendData here, whereas the SDK reports asynchronously.
            listener.onPtrReceive(this, 0, new PrinterStatusInfo(), null);
        }
    }

    public void disconnect() throws Epos2Exception {
    }

    public void clearCommandBuffer() {
        receipt.setLength(0);
    }
}
