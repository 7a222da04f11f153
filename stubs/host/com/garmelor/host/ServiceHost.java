// Stands in for the host's part of running the app's services (Robolectric creates none on
// bindService/startService): the first bind or start of a service of the app builds it with Robolectric
// (onCreate runs), every bind gets its onBind binder, a start runs onStartCommand, stopService or
// stopSelf destroys it. Running services are listed in ActivityManager.getRunningServices.
// Tests and the start call install() first.
package com.garmelor.host;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

public class ServiceHost {
	private static boolean installed;
	private static Application app;
	private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<String, ServiceController<? extends Service>>();
	private static int startId;

	/** Installs the host for a fresh process: no service of the app is running. */
	public static void install() {
		installed = true;
		app = RuntimeEnvironment.getApplication();
		running.clear();
		publish();
	}

	/** The services running for the current application (forgets those of an earlier test's). */
	private static Map<String, ServiceController<? extends Service>> current() {
		if (app != RuntimeEnvironment.getApplication()) {
			app = RuntimeEnvironment.getApplication();
			running.clear();
			publish();
		}
		return running;
	}

	public static Service get(Class<? extends Service> cls) {
		ServiceController<? extends Service> c = current().get(cls.getName());
		return c == null ? null : c.get();
	}

	private static ComponentName ours(Intent intent) {
		if (!installed || intent == null) {
			return null;
		}
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			return null;
		}
		return cn.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()) ? cn : null;
	}

	/** Runs r on the main thread, now if this is the main thread. */
	private static void onMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	@SuppressWarnings("unchecked")
	private static ServiceController<? extends Service> create(ComponentName cn, Intent intent) {
		ServiceController<? extends Service> c = current().get(cn.getClassName());
		if (c == null) {
			try {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName());
				c = Robolectric.buildService(cls, intent);
			} catch (ClassNotFoundException e) {
				return null;
			}
			running.put(cn.getClassName(), c);
			c.create();
			publish();
		}
		return c;
	}

	/** Called before the host binds: the service exists and its binder answers this intent. */
	public static boolean bind(final Intent intent, final Runnable then) {
		final ComponentName cn = ours(intent);
		if (cn == null) {
			return false;
		}
		onMain(new Runnable() {
			public void run() {
				ServiceController<? extends Service> c = create(cn, intent);
				if (c != null) {
					// onBind runs again on every bind here, while Android calls onBind once per
					// distinct intent and hands later clients the binder it kept from that first
					// call.
					IBinder b = c.get().onBind(intent);
					shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, cn, b);
				}
				then.run();
			}
		});
		return true;
	}

	public static void start(final Intent intent) {
		final ComponentName cn = ours(intent);
		if (cn == null) {
			return;
		}
		onMain(new Runnable() {
			public void run() {
				ServiceController<? extends Service> c = create(cn, intent);
				if (c != null) {
					c.withIntent(intent).startCommand(0, ++startId);
				}
			}
		});
	}

	public static void stop(Intent intent) {
		ComponentName cn = ours(intent);
		if (cn != null) {
			// The service is destroyed at once here, even while clients are still bound to it; on
			// Android a service that is also bound outlives stopService until its last client
			// unbinds.
			destroy(cn.getClassName());
		}
	}

	/** stopSelf: the service is destroyed once the main thread runs again. */
	public static void stopSelf(final Service s) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				ServiceController<? extends Service> c = current().get(s.getClass().getName());
				if (c != null && c.get() == s) {
					destroy(s.getClass().getName());
				}
			}
		});
	}

	private static void destroy(final String name) {
		onMain(new Runnable() {
			public void run() {
				ServiceController<? extends Service> c = current().remove(name);
				if (c != null) {
					c.destroy();
					publish();
				}
			}
		});
	}

	private static void publish() {
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (ServiceController<? extends Service> c : running.values()) {
			ActivityManager.RunningServiceInfo i = new ActivityManager.RunningServiceInfo();
			i.service = new ComponentName(c.get(), c.get().getClass());
			i.process = c.get().getPackageName();
			// Every listed service is reported as started here, even one that was only bound,
			// whereas Android sets started only for a service that was explicitly started.
			i.started = true;
			list.add(i);
		}
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setServices(list);
	}
}
