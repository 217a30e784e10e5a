/*
 * Drives the printer-list activity against Robolectric's simulated Bluetooth adapter. Before each
 * test, two paired devices are registered. open() starts the activity and idles the main looper,
 * and row() renders one adapter row to read its name and target text. The tests cover the listed
 * rows, the result returned on a tap, closing by button or back key, refreshing after the paired
 * set changes, and the rule for asking again for a permission.
 */
package com.zalvaren.inventoryfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** The printer list: job 15. */
public class BluetoothDiscoveryTest extends AppTest {

    @Before
    public void pairTwoPrinters() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        // Name and address pairs; the LinkedHashSet keeps this order in the bonded set, which
        // matches the row positions asserted below.
        for (String[] printer : new String[][]{{"TM-P20", "00:11:22:33:44:55"}, {"TM-m30", "66:77:88:99:AA:BB"}}) {
            BluetoothDevice device = adapter.getRemoteDevice(printer[1]);
            shadowOf(device).setName(printer[0]);
            paired.add(device);
        }
        shadowOf(adapter).setBondedDevices(paired);
    }

    static BluetoothDiscovery open() {
        BluetoothDiscovery list = Robolectric.buildActivity(BluetoothDiscovery.class).setup().get();
        // Idling lets any work the activity posted during setup run before a test looks at the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    static String row(ListView list, int position) {
        // Builds the row view straight from the adapter, with no layout pass; the text is the name
        // and the target joined by a space, where the target is BT: followed by the address.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.PrinterName)).getText() + " " + ((TextView) row.findViewById(R.id.Target)).getText();
    }

    @Test
    public void listsPairedPrintersAndReturnsTheTappedOne() {
        BluetoothDiscovery screen = open();
        ListView list = screen.findViewById(R.id.lstReceiveData);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("TM-P20 BT:00:11:22:33:44:55", row(list, 0));
        assertEquals("TM-m30 BT:66:77:88:99:AA:BB", row(list, 1));

        // Tapping position 1 must return the second device's name and its BT-prefixed address as
        // extras with RESULT_OK, and must finish the screen.
        shadowOf(list).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("TM-m30", shadowOf(screen).getResultIntent().getStringExtra("Bluetooth_PrinterName"));
        assertEquals("BT:66:77:88:99:AA:BB", shadowOf(screen).getResultIntent().getStringExtra("Bluetooth_Target"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backStopsDiscoveryAndCloses() {
        BluetoothDiscovery screen = open();
        screen.findViewById(R.id.Back).performClick();
        assertTrue(screen.isFinishing());

        screen = open();
        // The back key is checked on a fresh screen, apart from the Back button, and it must not
        // show a toast.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void restartSearchesAgain() {
        BluetoothDiscovery screen = open();
        BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("CC:DD:EE:FF:00:11");
        shadowOf(printer).setName("TM-T88");
        // The bonded set is replaced while the screen is open, so Restart must read it again and
        // the two old rows must disappear.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        screen.findViewById(R.id.Restart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(R.id.lstReceiveData);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("TM-T88 BT:CC:DD:EE:FF:00:11", row(list, 0));
    }

    @Test
    public void deniedPermissionIsAskedAgainOnlyWhileItCanBePrompted() {
        BluetoothDiscovery screen = open();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        String[] permissions = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Both permissions are denied while no rationale would be shown, so the last request must
        // stay the same object, which means nothing new was asked.
        screen.onRequestPermissionsResult(100, permissions, denied);
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());

        // Once a rationale is reported for CONNECT, a second denial must lead to a new request for
        // that permission alone.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, true);
        screen.onRequestPermissionsResult(100, permissions, denied);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    }
}
