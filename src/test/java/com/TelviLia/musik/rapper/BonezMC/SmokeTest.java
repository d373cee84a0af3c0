package com.TelviLia.musik.rapper.BonezMC;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void resources() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("Listening to x", c.getString(R.string.listening_to, "x"));
        assertEquals(4, c.getResources().getStringArray(R.array.Audio488453_track_files).length);
    }
}
