/*
 * Once started, the task first runs half a second later and then reschedules itself after each
 * run; stop removes the pending tick.
 */
package com.bradador.ozuna;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every half second on the main thread while started. */
public class Blinker {

	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	Blinker(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				// The task runs before the next tick is posted, so its run time adds to the
				// interval.
				handler.postDelayed(this, PERIOD_MILLIS);
			}
		};
	}

	void start() {
		// Without this guard a second start would post a second chain of ticks.
		if (running) return;
		running = true;
		handler.postDelayed(tick, PERIOD_MILLIS);
	}

	void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
