/*
 * Tests the main screen's list of saved counts, its update notice, and its help, create, open,
 * rename and delete actions, and checks that no database handle is left open. Each count takes
 * three children of the DataList layout, with a date line at 0 and a title line at 1, so row()
 * finds a count's line at count * 3 + line. Counts are seeded with saveCount and the activity is
 * started fully, and results are checked both on screen and in the database.
 */
package com.zalvaren.inventoryfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** The main screen: jobs 1 to 6. */
public class MainActivityTest extends AppTest {

    static final String DAY = "yyyy-MM-dd";

    static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static LinearLayout list(MainActivity main) {
        return main.findViewById(R.id.DataList);
    }

    /** The text of view `child` of the row line at `line` (date line 0, title line 1). */
    static String row(MainActivity main, int count, int line, int child) {
        LinearLayout row = (LinearLayout) list(main).getChildAt(count * 3 + line);
        return ((TextView) row.getChildAt(child)).getText().toString();
    }

    static String daysAgo(int days) {
        // Formats a date days * 86400000 ms before now, in the local zone; daysAgo(1) is
        // yesterday's date, which the list labels Yesterday.
        return new SimpleDateFormat(DAY).format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    @Test
    public void launchListsCountsNewestFirstWithDayLabels() {
        saveCount("index_1", "2024-01-05 09:30:00", "", "A1", "2");
        saveCount("index_2", daysAgo(0) + " 08:15:00", "Shelf T", "A1", "2", "B2", "3");
        saveCount("index_3", daysAgo(1) + " 17:45:00", "Shelf Y", "C3", "4");

        MainActivity main = start().get();

        // Three counts at three children each give 9.
        assertEquals(9, list(main).getChildCount());
        assertEquals("Today 08:15", row(main, 0, 0, 0));
        assertEquals("Items: 2 , Units: 5", row(main, 0, 0, 1));
        assertEquals("Shelf T", row(main, 0, 1, 0));
        assertEquals("Yesterday 17:45", row(main, 1, 0, 0));
        // Older dates show month-day, weekday and time, and an empty title shows as Unnamed;
        // newest comes first, so the oldest count is count 2.
        assertEquals("01-05 Fri 09:30", row(main, 2, 0, 0));
        assertEquals("Unnamed", row(main, 2, 1, 0));
        LinearLayout titleRow = (LinearLayout) list(main).getChildAt(1);
        // Children 1 and 2 of the title line are the share and delete icons, which the export and
        // delete tests click.
        assertNotNull(((ImageView) titleRow.getChildAt(1)).getDrawable());
        assertNotNull(((ImageView) titleRow.getChildAt(2)).getDrawable());
    }

    @Test
    public void updateNoticeShowsOnFirstLaunchOnly() {
        start();
        assertEquals(text(R.string.UpdateTitle), shadowOf(dialog()).getTitle().toString());
        ShadowAlertDialog.reset();

        // The second start sees the state kept from the first one and shows no dialog.
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void helpButtonShowsHelpThenUpdateText() {
        MainActivity main = start().get();
        main.findViewById(R.id.Help).performClick();
        String message = shadowOf(dialog()).getMessage().toString();
        assertTrue(message.startsWith(text(R.string.Help_Text)));
        assertTrue(message.endsWith(text(R.string.UpdateText)));
    }

    @Test
    public void createOpensEmptyCount() {
        MainActivity main = start().get();
        main.findViewById(R.id.Create).performClick();
        Intent work = shadowOf(main).getNextStartedActivity();
        assertEquals(Work.class.getName(), work.getComponent().getClassName());
        // A new count is started with empty Index and Name extras, and the main screen finishes.
        assertEquals("", work.getStringExtra("Index"));
        assertEquals("", work.getStringExtra("Name"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void tappingRowOpensThatCount() {
        saveCount("index_1", "2024-01-05 09:30:00", "Old", "A1", "2");
        saveCount("index_2", "2024-02-05 09:30:00", "New", "B1", "2");
        MainActivity main = start().get();
        // Child 4 is the second count's title line; since newest comes first, that is the older
        // index_1.
        list(main).getChildAt(4).performClick();
        Intent work = shadowOf(main).getNextStartedActivity();
        assertEquals("index_1", work.getStringExtra("Index"));
        assertEquals("Old", work.getStringExtra("Name"));
    }

    @Test
    public void longPressRenamesCountAndMovesItToTop() {
        saveCount("index_1", "2024-01-05 09:30:00", "Old", "A1", "2");
        saveCount("index_2", "2024-02-05 09:30:00", "New", "B1", "2");
        MainActivity main = start().get();
        list(main).getChildAt(4).performLongClick();
        // The surrounding spaces are trimmed, and renaming sets the date to now, so the count
        // moves to the top as Today while its item and unit totals stay the same.
        answer("  Renamed ");

        assertEquals("Renamed", row(main, 0, 1, 0));
        assertTrue(row(main, 0, 0, 0).startsWith("Today"));
        assertEquals("New", row(main, 1, 1, 0));
        Cursor c = database().rawQuery("SELECT title, data_size, data_total_unit FROM data_list WHERE list_index = 'index_1'", null);
        assertTrue(c.moveToFirst());
        assertEquals("Renamed", c.getString(0));
        assertEquals(1, c.getInt(1));
        assertEquals(2, c.getInt(2));
    }

    @Test
    public void deleteIconRemovesRowAndDropsTable() {
        saveCount("index_1", "2024-01-05 09:30:00", "Keep", "A1", "2");
        saveCount("index_2", "2024-02-05 09:30:00", "", "B1", "2");
        MainActivity main = start().get();
        ((LinearLayout) list(main).getChildAt(1)).getChildAt(2).performClick();
        assertEquals("Unnamed", shadowOf(dialog()).getTitle().toString());
        answer(null);

        assertEquals(3, list(main).getChildCount());
        assertEquals("Keep", row(main, 0, 1, 0));
        Cursor rows = database().rawQuery("SELECT list_index FROM data_list", null);
        assertEquals(1, rows.getCount());
        Cursor table = database().rawQuery("SELECT name FROM sqlite_master WHERE name = 'index_2'", null);
        // Deleting removes both the data_list row and the count's own table.
        assertFalse(table.moveToFirst());
    }

    /** The databases that the framework still holds open. */
    static int openDatabases() {
        int open = 0;
        // getActiveDatabases is reached through reflection, so the test can count the databases
        // that are still open.
        for (SQLiteDatabase db : ReflectionHelpers.<List<SQLiteDatabase>>callStaticMethod(SQLiteDatabase.class, "getActiveDatabases")) {
            if (db.isOpen()) {
                open++;
            }
        }
        return open;
    }

    @Test
    public void loadingAndRenamingLeaveNoDatabaseOpen() {
        saveCount("index_1", "2024-01-05 09:30:00", "Old", "A1", "2");
        // The test compares against a baseline rather than zero, since other databases may already
        // be open.
        int before = openDatabases();
        MainActivity main = start().get();
        assertEquals(before, openDatabases());
        list(main).getChildAt(1).performLongClick();
        answer("Renamed");
        assertEquals(before, openDatabases());
    }
}
