/*
 * Shared base for the app's tests: each test runs under Robolectric with the app's data folder
 * created and emptied before and after it, so one test's database file is gone before the next
 * test starts. Static helpers read string resources, find and answer the newest alert dialog, open
 * the app's SQLite file, and write a saved count in the two-table layout that the app reads.
 */
package com.zalvaren.inventoryfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * Base of the Robolectric tests: makes the app's data folder that Android makes on install, and
 * empties it after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Fixed path of the app's data directory in the simulated file system; database() keeps its
     * file here.
     */
    static final File DATA = new File("/data/data/com.zalvaren.inventoryfree");

    @Before
    public void makeDataFolder() {
        DATA.mkdirs();
        // Wiping here as well means each test starts with no database, whatever was left in the
        // folder.
        wipe();
    }

    @After
    public void emptyDataFolder() {
        wipe();
    }

    static void wipe() {
        // listFiles returns null when the folder is missing, hence the check; a subfolder is
        // removed only if it is already empty.
        File[] files = DATA.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the newest dialog's text box, if it has one, and presses OK. */
    static void answer(String typed) {
        AlertDialog dialog = dialog();
        if (typed != null) {
            ((android.widget.EditText) shadowOf(dialog).getView()).setText(typed);
        }
        // Idling the main looper runs whatever the OK handler posted, so callers can check the
        // outcome right after this returns.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SQLiteDatabase database() {
        return SQLiteDatabase.openOrCreateDatabase(new File(DATA, "InventoryFree.db"), null);
    }

    /** Saves a count as Work does: its data_list row and its table of barcodes and units. */
    static void saveCount(String index, String amdDate, String title, String... noUnit) {
        SQLiteDatabase db = database();
        db.execSQL("CREATE TABLE IF NOT EXISTS data_list (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "list_index VARCHAR, amd_date VARCHAR, title VARCHAR, data_size INTEGER, data_total_unit INTEGER);");
        // The count's own table is named by its index, so the index must be a plain SQL
        // identifier, and a table of that name must not exist yet, because this statement has no
        // IF NOT EXISTS.
        db.execSQL("CREATE TABLE " + index + " (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, no VARCHAR, unit INTEGER);");
        int total = 0;
        // noUnit holds barcode and unit pairs: "B7","5","A1","2" inserts two rows and gives
        // data_size 2 and total 7.
        for (int i = 0; i < noUnit.length; i += 2) {
            ContentValues item = new ContentValues();
            item.put("no", noUnit[i]);
            item.put("unit", Integer.parseInt(noUnit[i + 1]));
            db.insert(index, null, item);
            total += Integer.parseInt(noUnit[i + 1]);
        }
        ContentValues row = new ContentValues();
        row.put("list_index", index);
        row.put("amd_date", amdDate);
        row.put("title", title);
        row.put("data_size", noUnit.length / 2);
        row.put("data_total_unit", total);
        db.insert("data_list", null, row);
        db.close();
    }
}
