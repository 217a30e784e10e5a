/*
 * Starts the Help activity through its full lifecycle and checks that its ad view is visible,
 * which also shows that its layout was inflated.
 */
package com.zalvaren.inventoryfree;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The Help activity: job 16. */
public class HelpTest extends AppTest {

    @Test
    public void helpOpensWithItsLayoutAndAdBar() {
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        assertEquals(View.VISIBLE, help.findViewById(R.id.adView).getVisibility());
    }
}
