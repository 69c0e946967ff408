/*
 * Starts LauncherActivity and checks its list: 24 station rows, row 2 titled "Radio 175477", and a
 * tap on that row starting the Radio175477 activity.
 */
package com.ixlevan.jabarradios;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void listsStationsByTitleAndOpensTheTappedOne() {
        LauncherActivity activity = Robolectric.setupActivity(LauncherActivity.class);
        // The station list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(24, list.getAdapter().getCount());
        assertEquals("Radio 175477", list.getAdapter().getItem(2));
        // Passes position 2 and id 2 with no row view.
        list.performItemClick(null, 2, 2);
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ixlevan.jabarradios.Radio175477", started.getComponent().getClassName());
    }
}
