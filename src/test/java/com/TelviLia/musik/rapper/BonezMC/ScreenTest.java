/*
 * Checks the player screen's first state after launch, the rule deciding whether an up button
 * shows, and the formatting of millisecond times. The launch test reads toolbar, controls and
 * tints from a screen opened through Host. The parent test only builds a subclass whose parent
 * names it sets, and the time test feeds TimeFormat fixed values.
 */
package com.TelviLia.musik.rapper.BonezMC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The player screen opens; and the helper rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /** An Audio488453 whose parent names the test sets; it is only built, never created. */
    public static class Child extends Audio488453 {
        /**
         * Returned as is by the override below; each check sets it first.
         */
        String[] parents;

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }
    }

    @Test
    public void screenOpensWithTitleNoTrackAndToolbarColours() {
        Audio488453 a = new Host().launch(null);

        Toolbar toolbar = (Toolbar) a.findViewById(R.id.toolbar);
        assertEquals(a.getString(R.string.Audio488453_activity_title), String.valueOf(toolbar.getTitle()));
        // Its only parent name is itself, so no up button.
        assertFalse(a.isParentReachable());
        // Masking the display options with DISPLAY_HOME_AS_UP gives 0 when the up option is off.
        assertEquals(0, a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());

        // The controls take the toolbar's colours: colorPrimary behind, the dark toolbar's white on top.
        View controls = a.findViewById(R.id.music_controls);
        assertEquals(0xFF1E3A5F, ((ColorDrawable) controls.getBackground()).getColor());
        int accent = Color.WHITE;
        assertEquals(accent, ((TextView) a.findViewById(R.id.track_title)).getCurrentTextColor());
        for (int id : new int[] { R.id.play, R.id.prev, R.id.next }) {
            // Compared with a fresh white SRC_IN filter, so each of the three buttons must carry
            // that exact colour and mode.
            assertEquals(new PorterDuffColorFilter(accent, android.graphics.PorterDuff.Mode.SRC_IN), tint(a, id));
        }
        // Shuffle and repeat start off: the same white, dimmer.
        int off = tint(a, R.id.indicator_shuffle).getColor();
        assertEquals(off, tint(a, R.id.indicator_repeat).getColor());
        assertNotEquals(accent, off);
        // Masking with 0xFFFFFF keeps only the colour channels, so off differs from white in alpha
        // alone, which must lie strictly between 0 and 0xFF.
        assertEquals(accent & 0xFFFFFF, off & 0xFFFFFF);
        assertTrue(Color.alpha(off) < 0xFF && Color.alpha(off) > 0);
    }

    @Test
    public void parentMustBeAnotherDeclaredActivity() {
        Child child = Robolectric.buildActivity(Child.class).get();
        AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
        // Itself (Robolectric declares the built activity) and an undeclared class: not reachable.
        child.parents = new String[] { "ScreenTest$Child", "Missing" };
        assertFalse(checker.isReachable(child, "material"));
        assertFalse(child.isParentReachable());
        // Missing is passed over, and Audio488453, another declared activity, becomes the
        // component of the parent intent.
        child.parents = new String[] { "Missing", "Audio488453" };
        assertTrue(checker.isReachable(child, "material"));
        assertEquals(Audio488453.class.getName(), child.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void timeFormat() {
        // Minutes are not zero-padded below an hour and leftover milliseconds drop, so 59999 ms is
        // 0:59; at 3723000 ms, 1 h 2 min 3 s, an hour field appears and minutes gain a leading
        // zero.
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }

    private static String text(Audio488453 a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    private static PorterDuffColorFilter tint(Audio488453 a, int id) {
        // The cast expects each control's colour filter to be a PorterDuffColorFilter.
        return (PorterDuffColorFilter) ((ImageView) a.findViewById(id)).getColorFilter();
    }
}
