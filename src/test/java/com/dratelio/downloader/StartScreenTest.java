/*
 * Robolectric tests of MainActivity, the start screen. A link typed in the url field is handed to
 * DownloadActivity in EXTRA_TEXT, and the start screen then finishes. The Download button and the
 * keyboard's Done action both do this. A blank field starts an animation on the url layout and
 * opens nothing, and a tap outside the field closes the screen. On start, the screen fetches the
 * threshold from SiteServer and keeps it in the default preferences under "THRESHOLD".
 */
package com.dratelio.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void linkSentWithButtonOrDoneOpensDownloadScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.url_edit_text)).setText(" https://www.twitch.tv/videos/1 ");
        activity.findViewById(R.id.download_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
        // The text is passed exactly as typed, with its spaces.
        assertEquals(" https://www.twitch.tv/videos/1 ", next.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());

        MainActivity typed = Robolectric.buildActivity(MainActivity.class).setup().get();
        typed.urlEditText.setText("2051330001");
        // The IME_ACTION_DONE action takes the same path as the button.
        typed.urlEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("2051330001", shadowOf(typed).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void blankFieldShakesAndOpensNothingAndOutsideTapCloses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A field holding only spaces counts as blank.
        activity.urlEditText.setText("   ");
        activity.findViewById(R.id.download_button).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A non-null animation on url_layout shows that the field was shaken.
        assertNotNull(activity.findViewById(R.id.url_layout).getAnimation());
        assertFalse(activity.isFinishing());
        // Tapping the content root, outside the field, closes the screen.
        activity.findViewById(android.R.id.content).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thresholdIsFetchedAndKept() throws Exception {
        SiteServer.start();
        SiteServer.point();
        // The old value is saved and put back in the finally block, because SiteServer.cat is
        // shared with other tests.
        Object before = SiteServer.cat.get("threshold");
        SiteServer.cat.put("threshold", 1000);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The default of 0 means the wait ends only once 1000 has been stored.
            AppStart.await(() -> PreferenceManager.getDefaultSharedPreferences(activity).getInt("THRESHOLD", 0) == 1000, 30);
        } finally {
            SiteServer.cat.put("threshold", before);
        }
    }
}
