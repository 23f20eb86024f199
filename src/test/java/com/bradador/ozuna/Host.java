package com.bradador.ozuna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The host's part that Robolectric leaves out: delivers the intents the app starts services
  * with to one running instance of each service, as the system would. */
class Host {

	private final Application app;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<Broadcasts> listeners = new ArrayList<>();
	/** Robolectric lists bound intents among the started ones; these are not started. */
	private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
	private int startId;

	Host(Application app) { this.app = app; }

	/** A broadcast collector that keeps the started services going while it waits. */
	Broadcasts listen(String... actions) {
		Broadcasts listener = new Broadcasts(app, actions) {
			@Override
			void step() { pump(); }
		};
		listeners.add(listener);
		return listener;
	}

	/** Ends the services and the listeners, so that none hears the next test's broadcasts. */
	void stop() {
		for (ServiceController<? extends Service> service : services.values()) service.destroy();
		for (Broadcasts listener : listeners) LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
	}

	/** Lets bindService with the given intents reach a running instance of the service, as the
	  * system would. */
	@SuppressWarnings("unchecked")
	<T extends Service> T bind(Class<T> serviceClass, Intent... intents) {
		ServiceController<? extends Service> service = services.get(serviceClass.getName());
		if (service == null) {
			service = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass.getName(), service);
		}
		for (Intent intent : intents) {
			bindIntents.add(new Intent.FilterComparison(intent));
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass),
				service.get().onBind(intent));
		}
		return (T) service.get();
	}

	@SuppressWarnings("unchecked")
	void pump() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (bindIntents.contains(new Intent.FilterComparison(intent))) continue;
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			try {
				if (service == null) {
					service = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
					services.put(name, service);
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			service.withIntent(intent).startCommand(0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
