/*
 * Checks the app's launch path end to end: a count is stored first, the launcher intent is
 * resolved through the package manager to the one activity the manifest offers, and that activity
 * is started with the same intent so that its list can be checked against the stored count.
 */
package com.zalvaren.inventoryfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** The start: the manifest's launcher entry opens the main screen, which lists a saved count. */
public class StartTest extends AppTest {

    @Test
    public void launcherStartsMainScreenWithSavedCount() throws Exception {
        saveCount("index_20240105093000", "2024-01-05 09:30:00", "Shelf A", "A1", "2", "B7", "5");
        // Limiting the query to the app's package keeps launcher entries of other installed
        // packages out, so the size check below counts only this app's entries.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.zalvaren.inventoryfree");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        main.setClassName("com.zalvaren.inventoryfree", launcher.getName());

        // setup runs the activity through create, start and resume, so the list is filled before
        // it is read.
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();

        assertTrue(activity instanceof MainActivity);
        LinearLayout list = activity.findViewById(R.id.DataList);
        LinearLayout titleRow = (LinearLayout) list.getChildAt(1);
        assertEquals("Shelf A", ((TextView) titleRow.getChildAt(0)).getText().toString());
        LinearLayout infoRow = (LinearLayout) list.getChildAt(0);
        // Two items, and 2 + 5 = 7 units, from the quantities given to saveCount above.
        assertEquals("Items: 2 , Units: 7", ((TextView) infoRow.getChildAt(1)).getText().toString());
    }
}
