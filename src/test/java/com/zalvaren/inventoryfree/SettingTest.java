/*
 * Tests the settings screen against the Preference shared preferences. It covers checkboxes loaded
 * from saved values and written back on click, the export folder label, text fields saved on
 * leaving, and the Bluetooth discovery box. The discovery box asks for missing permissions one at
 * a time, then starts the printer list. The result it gets back is saved and shown, and it is
 * cleared again on untick. open() builds a new activity each time, so a reopened screen shows
 * values read from the preferences.
 */
package com.zalvaren.inventoryfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Settings: jobs 13 and 14. */
public class SettingTest extends AppTest {

    static Setting open() {
        return Robolectric.buildActivity(Setting.class).setup().get();
    }

    static SharedPreferences preference() {
        // Mode 0 is MODE_PRIVATE, the same preferences file that the app and ExportTest use.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preference", 0);
    }

    static CheckBox box(Activity screen, int id) {
        return screen.findViewById(id);
    }

    static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void boxesAreShownFromAndSavedToPreference() {
        preference().edit().putBoolean("Text_NoHeader", true).putString("Text_Format", "^").putString("CSV_Format", ";")
                .putBoolean("Excel_NoHeader", true).putString("Excel_NoText", "Code").putBoolean("Excel_NoFooter", true).commit();
        Setting setting = open();
        assertTrue(box(setting, R.id.Text_NoHeader).isChecked());
        // With Text_NoHeader on, the total box is disabled; in the same way, the Excel heading
        // fields are disabled while Excel_NoHeader is on.
        assertFalse(box(setting, R.id.Text_NoTotal).isEnabled());
        // Text_Format "^" maps to the third separator box and CSV_Format ";" to the fourth, and
        // the other boxes in each group are unchecked.
        assertTrue(box(setting, R.id.Text_Format3).isChecked());
        assertFalse(box(setting, R.id.Text_Format1).isChecked());
        assertTrue(box(setting, R.id.CSV_Format4).isChecked());
        assertTrue(box(setting, R.id.Excel_NoHeader).isChecked());
        assertFalse(setting.findViewById(R.id.Excel_NoText).isEnabled());
        assertEquals("Code", shown(setting, R.id.Excel_NoText));
        assertTrue(box(setting, R.id.Excel_NoFooter).isChecked());

        // Clicks act as radio choices within a group and are saved at once, without leaving the
        // screen.
        box(setting, R.id.Text_Format2).performClick();
        box(setting, R.id.CSV_Format1).performClick();
        box(setting, R.id.Text_NoHeader).performClick();
        box(setting, R.id.Text_NoTotal).performClick();
        box(setting, R.id.Excel_NoHeader).performClick();
        box(setting, R.id.Excel_NoFooter).performClick();
        assertTrue(box(setting, R.id.Text_Format2).isChecked());
        assertFalse(box(setting, R.id.Text_Format3).isChecked());
        assertTrue(box(setting, R.id.Text_NoTotal).isEnabled());
        assertTrue(setting.findViewById(R.id.Excel_UnitText).isEnabled());
        SharedPreferences saved = preference();
        // Text_Format2 stands for "*" and CSV_Format1 for ",".
        assertEquals("*", saved.getString("Text_Format", null));
        assertEquals(",", saved.getString("CSV_Format", null));
        // Defaults opposite to the expected values show that the keys were really written.
        assertFalse(saved.getBoolean("Text_NoHeader", true));
        assertTrue(saved.getBoolean("Text_NoTotal", false));
        assertFalse(saved.getBoolean("Excel_NoHeader", true));
        assertFalse(saved.getBoolean("Excel_NoFooter", true));

        Setting again = open();
        assertTrue(box(again, R.id.Text_Format2).isChecked());
        assertTrue(box(again, R.id.CSV_Format1).isChecked());
        assertTrue(box(again, R.id.Text_NoTotal).isChecked());
        assertFalse(box(again, R.id.Excel_NoHeader).isChecked());
    }

    @Test
    public void exportFolderShownOnlyWithMountedStorage() {
        // Storage starts unmounted, so the path label shows the no-storage message instead of a
        // folder.
        assertEquals(text(R.string.Msg_NoSDCard), shown(open(), R.id.Excel_Path));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(shown(open(), R.id.Excel_Path).endsWith("/Download/InventoryFree"));
    }

    @Test
    public void backByButtonOrKeySavesTextFieldsAndReturnsToMain() {
        Setting setting = open();
        ((EditText) setting.findViewById(R.id.Excel_NoText)).setText(" Code ");
        ((EditText) setting.findViewById(R.id.Excel_UnitText)).setText("Qty");
        ((EditText) setting.findViewById(R.id.Bluetooth_INCName)).setText("Acme");
        setting.findViewById(R.id.Back).performClick();
        // Leading and trailing spaces are trimmed on save, and leaving starts the main screen as
        // well as finishing this one.
        assertEquals("Code", preference().getString("Excel_NoText", null));
        assertEquals("Qty", preference().getString("Excel_UnitText", null));
        assertEquals("Acme", preference().getString("Bluetooth_INCName", null));
        assertEquals(MainActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setting.isFinishing());

        setting = open();
        assertEquals("Acme", shown(setting, R.id.Bluetooth_INCName));
        ((EditText) setting.findViewById(R.id.Bluetooth_INCName)).setText("Other");
        // The back key saves the same fields as the Back button.
        setting.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Other", preference().getString("Bluetooth_INCName", null));
        assertTrue(setting.isFinishing());
    }

    @Test
    public void discoveryAsksMissingPermissionThenOpensPrinterList() {
        Setting setting = open();
        CheckBox discovery = box(setting, R.id.Bluetooth_Discovery);
        discovery.performClick();
        // On the default SDK, the scan permission is asked first, and the box stays unticked until
        // both permissions are held.
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(setting).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(discovery.isChecked());

        shadowOf(setting.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        discovery.performClick();
        // With scan granted, fine location is requested next.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(setting).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(discovery.isChecked());

        shadowOf(setting.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        discovery.performClick();
        // With both permissions granted, the box ticks and the printer list starts.
        assertTrue(discovery.isChecked());
        Intent list = shadowOf(setting).getNextStartedActivity();
        assertEquals(BluetoothDiscovery.class.getName(), list.getComponent().getClassName());
    }

    @Test
    public void discoveryBeforeAndroid12NeedsNoScanPermission() {
        Setting setting = open();
        shadowOf(setting.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to Android 11 and restored in finally so that other tests see the real
        // level; at that level, location alone is enough.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            box(setting, R.id.Bluetooth_Discovery).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(BluetoothDiscovery.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }

    /** Ticks "Bluetooth discovery" with both permissions granted; gives the printer list's intent. */
    static Intent tick(Setting setting) {
        // Granting both permissions first makes the click go straight to the printer list, whose
        // intent is returned for the result tests.
        shadowOf(setting.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        box(setting, R.id.Bluetooth_Discovery).performClick();
        return shadowOf(setting).getNextStartedActivity();
    }

    @Test
    public void chosenPrinterIsSavedShownNotOnCancelAndClearedOnUntick() {
        Setting setting = open();
        // Cancelling leaves the box unticked and saves no target.
        shadowOf(setting).receiveResult(tick(setting), Activity.RESULT_CANCELED, null);
        assertFalse(box(setting, R.id.Bluetooth_Discovery).isChecked());
        assertEquals("", preference().getString("Bluetooth_Target", ""));

        shadowOf(setting).receiveResult(tick(setting), Activity.RESULT_OK,
                new Intent().putExtra("Bluetooth_PrinterName", "TM-P20").putExtra("Bluetooth_Target", "BT:00:11:22:33:44:55"));
        assertEquals("TM-P20", preference().getString("Bluetooth_PrinterName", null));
        assertEquals("BT:00:11:22:33:44:55", preference().getString("Bluetooth_Target", null));
        assertEquals("Printer: TM-P20", shown(setting, R.id.Bluetooth_PrinterName));
        assertEquals("Target: BT:00:11:22:33:44:55", shown(setting, R.id.Bluetooth_Target));
        assertTrue(box(setting, R.id.Bluetooth_Discovery).isChecked());

        // A reopened screen shows the saved printer and a ticked box, both read back from the
        // preferences.
        setting = open();
        assertEquals("Printer: TM-P20", shown(setting, R.id.Bluetooth_PrinterName));
        assertTrue(box(setting, R.id.Bluetooth_Discovery).isChecked());
        // Unticking with a saved printer clears both preferences to empty strings, and clears the
        // target label down to its bare prefix.
        box(setting, R.id.Bluetooth_Discovery).performClick();
        assertEquals("", preference().getString("Bluetooth_Target", null));
        assertEquals("", preference().getString("Bluetooth_PrinterName", null));
        assertEquals("Target: ", shown(setting, R.id.Bluetooth_Target));
    }
}
