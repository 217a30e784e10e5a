/*
 * Exercises the share menu of a saved count through the main screen. share() recreates one count
 * holding B7 with 5 units and A1 with 2, opens its menu from the title line's icon, and picks an
 * entry by position: 0 clipboard, 1 share text, 2 Excel, 3 CSV, 4 text file, 5 print. Preferences
 * written through settings() between calls shape the next export. Because each call wipes and
 * reseeds the database, only the preferences carry over. File exports are read back from the
 * download folder under external storage, and through the chooser intent.
 */
package com.zalvaren.inventoryfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;

import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

/** The share menu of a saved count: job 7. */
public class ExportTest extends AppTest {

    static final String HEADER = "Shelf A\n2024-01-05 09:30\n";

    static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "Download/InventoryFree");
    }

    static SharedPreferences.Editor settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preference", Context.MODE_PRIVATE).edit();
    }

    /** Opens the main screen on a count of two items and picks entry `which` of its share menu. */
    static MainActivity share(int which) {
        // Wiping first lets one test call share repeatedly, because saveCount creates the index_1
        // table again.
        wipe();
        saveCount("index_1", "2024-01-05 09:30:00", "Shelf A", "B7", "5", "A1", "2");
        MainActivity main = MainActivityTest.start().get();
        // Child 1 of the list is the only count's title line, and its child 1 is the share icon.
        LinearLayout titleRow = (LinearLayout) MainActivityTest.list(main).getChildAt(1);
        titleRow.getChildAt(1).performClick();
        shadowOf(dialog()).clickOnItem(which);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The intent inside the chooser that `main` started last. */
    static Intent shared(MainActivity main) {
        // The app wraps its send intent in a chooser; this unwraps it, and the test fails if
        // either action differs.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    static String clipboard(MainActivity main) {
        return ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(folder(), name).toPath()), "UTF-8");
    }

    @Test
    public void clipboardAndSharedTextFollowTextSettings() {
        MainActivity main = share(0);
        // Items come out sorted by barcode, A1 before B7, although B7 was saved first; the total
        // line shows 2 items and 2 + 5 = 7 units, and the default separator is " , ".
        assertEquals(HEADER + "Total: 2 items , Units: 7\n\nA1 , 2\nB7 , 5", clipboard(main));
        assertEquals(text(R.string.Msg_Clipboard), ShadowToast.getTextOfLatestToast());

        // Text_NoTotal drops the total line but keeps the blank line after the header, and
        // Text_Format "*" replaces the comma.
        settings().putBoolean("Text_NoTotal", true).putString("Text_Format", "*").commit();
        assertEquals(HEADER + "\nA1 * 2\nB7 * 5", clipboard(share(0)));

        settings().putBoolean("Text_NoHeader", true).commit();
        // Text_NoHeader also removes the title, the time and the blank line, and the shared text
        // uses the title as its subject.
        Intent send = shared(share(1));
        assertEquals("text/plain", send.getType());
        assertEquals("Shelf A", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("A1 * 2\nB7 * 5", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void excelFileHasHeaderItemsFooterAndIsShared() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = share(2);
        // The file name is the title plus the saved time, without seconds and with the colon
        // removed.
        File xls = new File(folder(), "Shelf A 2024-01-05 0930.xls");
        Uri uri = shared(main).getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is handed out as a content URI from the app's file provider, and its path here
        // is the absolute file path.
        assertEquals("content", uri.getScheme());
        assertEquals("com.zalvaren.inventoryfree.fileProvider", uri.getAuthority());
        assertEquals(xls.getAbsolutePath(), uri.getPath());
        // jxl reads cells as column, row: title in A1, time in A2, item count in B2, column heads
        // on row 3, items from row 4 as numeric cells, then a Total row of 2 + 5 = 7.
        Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
        assertEquals("Shelf A", sheet.getCell(0, 0).getContents());
        assertEquals("2024-01-05 09:30", sheet.getCell(0, 1).getContents());
        assertEquals("Total: 2 items", sheet.getCell(1, 1).getContents());
        assertEquals("Barcode", sheet.getCell(0, 2).getContents());
        assertEquals("Units", sheet.getCell(1, 2).getContents());
        assertEquals("A1", sheet.getCell(0, 3).getContents());
        assertEquals(2.0, ((NumberCell) sheet.getCell(1, 3)).getValue(), 0);
        assertEquals(5.0, ((NumberCell) sheet.getCell(1, 4)).getValue(), 0);
        assertEquals("Total", sheet.getCell(0, 5).getContents());
        assertEquals(7.0, ((NumberCell) sheet.getCell(1, 5)).getValue(), 0);

        // Custom column heads replace Barcode and Units, and the same file is overwritten.
        settings().putString("Excel_NoText", "Code").putString("Excel_UnitText", "Qty").commit();
        share(2);
        sheet = Workbook.getWorkbook(xls).getSheet(0);
        assertEquals("Code", sheet.getCell(0, 2).getContents());
        assertEquals("Qty", sheet.getCell(1, 2).getContents());

        settings().putBoolean("Excel_NoHeader", true).putBoolean("Excel_NoFooter", true).commit();
        share(2);
        sheet = Workbook.getWorkbook(xls).getSheet(0);
        // With header and footer both off, only the two sorted item rows remain.
        assertEquals(2, sheet.getRows());
        assertEquals("A1", sheet.getCell(0, 0).getContents());
        assertEquals("B7", sheet.getCell(0, 1).getContents());
    }

    @Test
    public void csvAndTxtFilesUseTheirSeparatorsAndAreShared() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // CSV and text files each take their own separator preference; the CSV has no header and
        // no totals.
        settings().putString("CSV_Format", ";").putString("Text_Format", "^").commit();
        Uri csv = shared(share(3)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(csv.getPath().endsWith("/Shelf A 2024-01-05 0930.csv"));
        assertEquals("A1;2\nB7;5", read("Shelf A 2024-01-05 0930.csv"));

        Uri txt = shared(share(4)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(txt.getPath().endsWith(".txt"));
        assertEquals(HEADER + "Total: 2 items , Units: 7\n\nA1 ^ 2\nB7 ^ 5", read("Shelf A 2024-01-05 0930.txt"));
    }

    @Test
    public void filesNeedMountedStorage() {
        // Entries 2 and 3 are Excel and CSV; storage is unmounted here, so each must show the
        // no-storage toast and start nothing.
        for (int which = 2; which <= 3; which++) {
            ShadowToast.reset();
            MainActivity main = share(which);
            assertEquals(text(R.string.Msg_NoSDCard), ShadowToast.getTextOfLatestToast());
            assertEquals(null, shadowOf(main).getNextStartedActivity());
        }
        // The export folder is not even created while storage is missing.
        assertFalse(folder().exists());
    }

    @Test
    public void printNeedsChosenReachablePrinterThenPrintsReceipt() {
        share(5);
        // With no saved target, the no-target message comes before any connection is tried.
        assertEquals(text(R.string.Bluetooth_Err_NoTarget), ShadowToast.getTextOfLatestToast());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        // A target whose address is not among the paired devices must fail with the no-connect
        // message.
        settings().putString("Bluetooth_Target", "BT:66:77:88:99:AA:BB").putString("Bluetooth_INCName", "Acme Ltd").commit();
        share(5);
        assertEquals(text(R.string.Bluetooth_Err_NoConnect), ShadowToast.getTextOfLatestToast());

        settings().putString("Bluetooth_Target", "BT:00:11:22:33:44:55").commit();
        // The receipt is read from what the print writes to System.out, and the original stream is
        // restored even if share throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            share(5);
        } finally {
            System.setOut(out);
        }
        String receipt = printed.toString();
        assertTrue(receipt, receipt.startsWith("Inventory Free\nAcme Ltd\n\n2024-01-05 09:30\nShelf A\n"));
        // An item line is the position padded to width 3, the barcode padded to a fixed width,
        // then the units; the total line holds only the units, after 37 spaces.
        assertTrue(receipt, receipt.contains("\n  1   A1" + " ".repeat(29) + "2    \n  2   B7"));
        assertTrue(receipt, receipt.contains("\n" + " ".repeat(37) + "7    \n"));
    }
}
