/*
 * Drives the count screen through Robolectric the way a user would. Helpers open it with Index and
 * Name extras, type into its boxes, press its buttons and read the shown rows back as one string.
 * Each test then checks the rows, the total, dialogs, started activities or the database. Dialogs
 * are answered through the AppTest helpers, and ShadowAlertDialog is reset where a test must see
 * only the dialogs it causes itself.
 */
package com.zalvaren.inventoryfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The count screen: jobs 8 to 12. */
public class WorkTest extends AppTest {

    /**
     * Empty Index and Name stand for a new count; the reset drops the title dialog such a count
     * opens with, so later dialog checks see only dialogs the test causes.
     */
    static Work open(String index, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Work.class)
                .putExtra("Index", index).putExtra("Name", name);
        Work work = Robolectric.buildActivity(Work.class, intent).setup().get();
        ShadowAlertDialog.reset();
        return work;
    }

    static EditText box(Work work, int id) {
        return work.findViewById(id);
    }

    /** Types a barcode and a quantity, then presses and releases Enter in the quantity box. */
    static void enter(Work work, String no, String unit) {
        // Both key events go to the barcode box Input_No; the tests rely on the screen taking that
        // Enter as submitting the pair typed into both boxes.
        box(work, R.id.Input_No).setText(no);
        box(work, R.id.Input_Unit).setText(unit);
        box(work, R.id.Input_No).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box(work, R.id.Input_No).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** The shown items, newest first, as "number barcode units". */
    static String items(Work work) {
        LinearLayout list = work.findViewById(R.id.DataList);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only LinearLayout children are item rows; other children, such as the closing
            // show-all TextView, are skipped.
            if (list.getChildAt(i) instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) list.getChildAt(i);
                // Each row's first three children are joined with spaces and ended with "|", so
                // two rows read like "2 B-7 4|1 AB1-2 3|".
                for (int j = 0; j < 3; j++) {
                    shown.append(((TextView) row.getChildAt(j)).getText()).append(j < 2 ? " " : "|");
                }
            }
        }
        return shown.toString();
    }

    static String total(Work work) {
        return ((TextView) work.findViewById(R.id.TotalUnit)).getText().toString();
    }

    static void click(Work work, int id) {
        work.findViewById(id).performClick();
    }

    /**
     * Takes the next started intent off the shadow's queue, so two calls read two different
     * starts.
     */
    static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void enteringItemsNormalisesMergesAndMovesFocus() {
        Work work = open("", "");
        // The barcode is stored normalised, "ab 1+2" as AB1-2 and "b_7" as B-7, and focus returns
        // to the barcode box for the next entry.
        enter(work, "ab 1+2", "3");
        assertTrue(box(work, R.id.Input_No).isFocused());
        box(work, R.id.Input_No).setText("b_7");
        box(work, R.id.Input_Unit).setText("4");
        // The IME Done action submits the pair just as the Enter key does.
        box(work, R.id.Input_No).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("2 B-7 4|1 AB1-2 3|", items(work));

        // An existing barcode is merged, not added twice: AB1-2 goes from 3 to 5 units and becomes
        // the newest row, and the total is 5 + 4 = 9.
        enter(work, "AB1-2", "2");
        assertEquals("2 AB1-2 5|1 B-7 4|", items(work));
        assertEquals("9", total(work));
        assertEquals("", box(work, R.id.Input_No).getText().toString());

        // With no quantity nothing is added; focus moves to the quantity box instead.
        enter(work, "C9", "");
        assertTrue(box(work, R.id.Input_Unit).isFocused());
        assertEquals("2 AB1-2 5|1 B-7 4|", items(work));
    }

    @Test
    public void onlyOneModeFixesTheQuantity() {
        Work work = open("", "");
        // The Only1 toggle fills the quantity with 1 and disables the box, so the three entries
        // give A1 with 2 units and B2 with 1.
        click(work, R.id.Input_Unit_Only1);
        assertEquals("1", box(work, R.id.Input_Unit).getText().toString());
        assertFalse(box(work, R.id.Input_Unit).isEnabled());
        enter(work, "A1", "1");
        enter(work, "B2", "1");
        enter(work, "A1", "1");
        assertEquals("2 A1 2|1 B2 1|", items(work));

        // Turning it off empties and enables the box again.
        click(work, R.id.Input_Unit_Only1);
        assertEquals("", box(work, R.id.Input_Unit).getText().toString());
        assertTrue(box(work, R.id.Input_Unit).isEnabled());
    }

    @Test
    public void lessAndAddChangeNewestItem() {
        Work work = open("", "");
        enter(work, "A1", "5");
        enter(work, "B2", "1");
        // Add and Less2 act on the newest row: two Adds take B2 from 1 to 3 and Less2 brings it to
        // 2.
        click(work, R.id.Add);
        click(work, R.id.Add);
        click(work, R.id.Less2);
        assertEquals("2 B2 2|1 A1 5|", items(work));
        // The first Less takes B2 to 1; the second, at 1, asks in a dialog titled with the barcode
        // and quantity before the row is removed.
        click(work, R.id.Less);
        click(work, R.id.Less);
        assertEquals("B2 * 1", shadowOf(dialog()).getTitle().toString());
        answer(null);
        assertEquals("1 A1 5|", items(work));

        // A long press on Add sets the newest quantity to the typed number; a long press on Less
        // removes the newest row after the dialog, leaving a total of 0.
        work.findViewById(R.id.Add).performLongClick();
        answer("8");
        assertEquals("1 A1 8|", items(work));
        work.findViewById(R.id.Less).performLongClick();
        answer(null);
        assertEquals("", items(work));
        assertEquals("0", total(work));
    }

    @Test
    public void tappingItemAmendsQuantityAndRefusesEmptyOrZero() {
        Work work = open("", "");
        enter(work, "A1", "5");
        enter(work, "B2", "1");
        LinearLayout list = work.findViewById(R.id.DataList);
        // Child 2 is the older A1 row, as the last item check shows.
        list.getChildAt(2).performClick();
        // Empty and 0 are refused with their toasts and the test answers again; only 12 is taken,
        // giving a total of 1 + 12 = 13.
        answer("");
        assertEquals(text(R.string.Msg_NoUnit), ShadowToast.getTextOfLatestToast());
        answer("0");
        assertEquals(text(R.string.Msg_Unit0), ShadowToast.getTextOfLatestToast());
        answer("12");
        assertEquals("2 B2 1|1 A1 12|", items(work));
        assertEquals("13", total(work));
    }

    @Test
    public void longPressRenamesWithMergeAmendsOrDeletes() {
        Work work = open("", "");
        enter(work, "A1", "5");
        enter(work, "B2", "1");
        enter(work, "C3", "2");
        LinearLayout list = work.findViewById(R.id.DataList);

        // Rows sit at even child indexes, newest at 0, so child 4 is the oldest row, A1.
        list.getChildAt(4).performLongClick();
        assertEquals("A1 * 5", shadowOf(dialog()).getTitle().toString());
        // The first choice renames; the lowercase b2 is normalised to the existing B2 and merged,
        // 1 + 5 = 6 units, as the newest row.
        shadowOf(dialog()).clickOnItem(0);
        answer("b2");
        assertEquals("2 B2 6|1 C3 2|", items(work));

        list.getChildAt(2).performLongClick();
        // The second choice amends the quantity; the third, below, deletes the row.
        shadowOf(dialog()).clickOnItem(1);
        answer("4");
        assertEquals("2 B2 6|1 C3 4|", items(work));

        list.getChildAt(0).performLongClick();
        shadowOf(dialog()).clickOnItem(2);
        answer(null);
        assertEquals("1 C3 4|", items(work));
    }

    @Test
    public void moreThanTenItemsShowTenAndShowAll() {
        Work work = open("", "");
        // Quantities 1 to 12 sum to 78, the total over all items, though only ten rows are shown.
        for (int i = 1; i <= 12; i++) {
            enter(work, "N" + i, String.valueOf(i));
        }
        LinearLayout list = work.findViewById(R.id.DataList);
        assertEquals(10, items(work).split("\\|").length);
        assertTrue(items(work).startsWith("12 N12 12|"));
        assertEquals("78", total(work));
        // The last child is the show-all TextView, which items() skips; tapping it lists all
        // twelve, the oldest N1 last.
        TextView showAll = (TextView) list.getChildAt(list.getChildCount() - 1);
        assertEquals(text(R.string.Work_Show_All), showAll.getText().toString());

        showAll.performClick();
        assertEquals(12, items(work).split("\\|").length);
        assertTrue(items(work).endsWith("1 N1 1|"));
    }

    @Test
    public void titleAskedOnNewEmptyCountAndOnTappingTitle() {
        // Built without open() so the title dialog that a new empty count shows is still the
        // latest one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Work.class)
                .putExtra("Index", "").putExtra("Name", "");
        Work work = Robolectric.buildActivity(Work.class, intent).setup().get();
        assertEquals(text(R.string.Work_Dialog_Title), shadowOf(dialog()).getTitle().toString());
        // The answer is trimmed before it becomes the title.
        answer(" Shelf 4 ");
        TextView title = work.findViewById(R.id.Main_Title);
        assertEquals("Shelf 4", title.getText().toString());

        title.performClick();
        assertEquals("Shelf 4", ((EditText) shadowOf(dialog()).getView()).getText().toString());
        // An empty title is shown as Unnamed.
        answer("");
        assertEquals("Unnamed", title.getText().toString());

        // After the reset, a null latest dialog shows that opening a saved, named count asks for
        // no title.
        ShadowAlertDialog.reset();
        saveCount("index_1", "2024-01-05 09:30:00", "Named", "A1", "2");
        open("index_1", "Named");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void scanOffersDownloadWithoutScannerAndEntersScannedCode() {
        Work work = open("", "");
        click(work, R.id.Scan);
        // With no activity for the scan intent, the screen offers a download; confirming opens the
        // scan_web address in a viewer.
        assertEquals(text(R.string.Work_Dialog_Download_Scan), shadowOf(dialog()).getTitle().toString());
        answer(null);
        Intent web = shadowOf(work).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(text(R.string.scan_web)), web.getData());

        Intent scan = new Intent("com.google.zxing.client.android.SCAN");
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "scanner";
        scanner.activityInfo.name = "Scanner";
        // Registering a resolver for the SCAN action lets the screen find a scanner and start it.
        shadowOf(work.getPackageManager()).addResolveInfoForIntent(scan, scanner);
        // Only1 is turned on so the scanned code goes in with quantity 1.
        click(work, R.id.Input_Unit_Only1);
        click(work, R.id.Scan);
        Intent started = shadowOf(work).getNextStartedActivity();
        assertEquals(scan.getAction(), started.getAction());

        Intent result = new Intent(scan.getAction()).putExtra("SCAN_RESULT", "4711 x");
        // The returned "4711 x" is normalised like typed input to 4711X, and in Only1 mode the
        // scanner is started again at once.
        shadowOf(work).receiveResult(started, Activity.RESULT_OK, result);
        assertEquals("1 4711X 1|", items(work));
        assertEquals(scan.getAction(), shadowOf(work).getNextStartedActivity().getAction());
    }

    @Test
    public void savingNewCountAsksForNameAndReturnsToMain() {
        Work work = open("", "");
        enter(work, "A1", "2");
        enter(work, "B2", "3");
        // An unnamed new count asks for a name before saving.
        click(work, R.id.Save);
        assertEquals(text(R.string.Work_Dialog_Save), shadowOf(dialog()).getTitle().toString());
        answer("Shelf 9");
        assertEquals(MainActivity.class.getName(), nextStarted(work));
        assertTrue(work.isFinishing());

        Cursor row = database().rawQuery("SELECT list_index, title, data_size, data_total_unit FROM data_list", null);
        assertTrue(row.moveToFirst());
        // The list_index is index_ followed by 14 digits, and the same string names the table of
        // the count's rows; 2 items and 2 + 3 = 5 units are stored.
        assertTrue(row.getString(0).matches("index_\\d{14}"));
        assertEquals("Shelf 9", row.getString(1));
        assertEquals(2, row.getInt(2));
        assertEquals(5, row.getInt(3));
        assertEquals(2, database().rawQuery("SELECT no FROM " + row.getString(0), null).getCount());
        // Saving empties the Preference_CargoList entry in the Work preferences.
        assertEquals("", work.getSharedPreferences("Work", 0).getString("Preference_CargoList", null));
    }

    @Test
    public void savingNamedNewCountAndOpenedCountNeedsNoDialog() {
        Work work = open("", "Shelf N");
        enter(work, "A1", "2");
        click(work, R.id.Save);
        // A name given in the extras is used, so no dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(MainActivity.class.getName(), nextStarted(work));

        saveCount("index_1", "2024-01-05 09:30:00", "Old", "A1", "2");
        work = open("index_1", "Old");
        // Saving an unchanged opened count starts nothing.
        click(work, R.id.Save);
        assertNull(shadowOf(work).getNextStartedActivity());
        enter(work, "C3", "4");
        click(work, R.id.Save);
        assertEquals(MainActivity.class.getName(), nextStarted(work));
        Cursor row = database().rawQuery("SELECT data_size, data_total_unit, amd_date FROM data_list WHERE list_index = 'index_1'", null);
        assertTrue(row.moveToFirst());
        // Adding C3 4 to the saved A1 2 gives 2 items and 6 units, and amd_date is rewritten, so
        // it no longer holds the saved 2024 value.
        assertEquals(2, row.getInt(0));
        assertEquals(6, row.getInt(1));
        assertFalse(row.getString(2).startsWith("2024"));
        assertEquals(2, database().rawQuery("SELECT no FROM index_1", null).getCount());
    }

    @Test
    public void exitLeavesAtOnceWhenUnchangedElseAsks() {
        saveCount("index_1", "2024-01-05 09:30:00", "Old", "A1", "2");
        Work work = open("index_1", "Old");
        // An unchanged count leaves at once to the main screen.
        click(work, R.id.Back);
        assertEquals(MainActivity.class.getName(), nextStarted(work));

        work = open("index_1", "Old");
        click(work, R.id.Add);
        // After a change, Back asks first and the activity keeps running until the dialog is
        // confirmed.
        work.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(text(R.string.Work_Dialog_Exit_Sub2), shadowOf(dialog()).getMessage().toString());
        assertFalse(work.isFinishing());
        answer(null);
        assertTrue(work.isFinishing());
        // Leaving that way stores nothing: A1 still has its saved 2 units, not the raised
        // quantity.
        assertEquals(1, database().rawQuery("SELECT no FROM index_1 WHERE unit = 2", null).getCount());
    }

    @Test
    public void countInProgressSurvivesLeavingTheScreen() {
        Work work = open("", "");
        enter(work, "A1", "2");
        enter(work, "B2", "3");
        click(work, R.id.Main_Title);
        answer("Draft");

        // Opening a new count again brings back the unsaved rows and the title from the earlier
        // screen.
        Work again = open("", "");
        assertEquals("2 B2 3|1 A1 2|", items(again));
        assertEquals("Draft", ((TextView) again.findViewById(R.id.Main_Title)).getText().toString());
        saveCount("index_1", "2024-01-05 09:30:00", "Other", "Z9", "1");
        // A saved count opens with its own rows, not the draft.
        assertEquals("1 Z9 1|", items(open("index_1", "Other")));
    }
}
