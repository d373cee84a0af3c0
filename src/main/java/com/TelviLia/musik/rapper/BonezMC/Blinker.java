package com.TelviLia.musik.rapper.BonezMC;

import android.os.Handler;

/**
 * Runs a Runnable every delay milliseconds on the main thread while running is set. The player
 * screen starts and stops it by posting task to handler and clearing running.
 */
public class Blinker {

    final Handler handler = new Handler();
    final long delay = 500L;
    boolean running;
    final Runnable task;

    public Blinker(final Runnable blink) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    blink.run();
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
