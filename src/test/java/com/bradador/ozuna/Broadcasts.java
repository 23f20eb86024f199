package com.bradador.ozuna;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Collects the local broadcasts of the given actions and waits for them, running the main
  * looper meanwhile so that work on other threads can deliver. */
class Broadcasts extends BroadcastReceiver {

	final List<Intent> received = new ArrayList<>();

	/** Drops the app-wide LocalBroadcastManager with the receivers earlier tests left in it. */
	static void forgetReceivers() throws ReflectiveOperationException {
		java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	Broadcasts(Context context, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	@Override
	public synchronized void onReceive(Context context, Intent intent) { received.add(intent); }

	/** The first broadcast of the action not yet taken; fails after ten seconds. */
	Intent await(String action) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			step();
			synchronized (this) {
				for (Intent intent : received) {
					if (action.equals(intent.getAction())) {
						received.remove(intent);
						return intent;
					}
				}
			}
			Thread.sleep(10);
		}
		fail("no broadcast " + action);
		return null;
	}

	/** Lets the app work on: runs the main looper. */
	void step() { shadowOf(Looper.getMainLooper()).idle(); }

	/** The actions received so far, in order. */
	synchronized List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : received) actions.add(intent.getAction());
		return actions;
	}
}
