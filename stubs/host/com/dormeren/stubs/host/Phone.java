/*
 * Host stand-in (Robolectric): the phone's activity and service manager. Robolectric creates the
 * application and records what the app starts; this class does what Android then does: it
 * launches the launcher activity, brings each started activity up (embedded ones excepted),
 * hands results back when one finishes, delivers started-service intents to the running service
 * and lets the clock run. It prints each activity, dialog and toast that appears.
 */
package com.dormeren.stubs.host;

import static org.robolectric.Shadows.shadowOf;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dormeren.vvmclient.android.service.MainService;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.tools.VVMLooper;

public class Phone {

	private static final class Task {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final Activity requester;

		Task(ActivityController<? extends Activity> controller, Intent intent, Activity requester) {
			this.controller = controller;
			this.intent = intent;
			this.requester = requester;
		}
	}

	private final Deque<Task> mTasks = new ArrayDeque<Task>();
	private final Map<ComponentName, Service> mServices = new HashMap<ComponentName, Service>();
	private final Deque<Intent> mPendingServices = new ArrayDeque<Intent>();
	private final PrintStream mLog;
	private Dialog mLastDialog;
	private CharSequence mLastToast;
	private int mStartId;

	public Phone(PrintStream log) {
		mLog = log;
		freshProcess();
	}

	/**
	 * Each phone runs the app in a new process, but this host keeps one class loader for all runs.
	 * Unless the application bound its service in this run, the earlier run's process dies here:
	 * its service is destroyed and its worker thread ends, the singletons holding its context,
	 * service, IMAP connection or SMS counter are dropped, and the application binds its service
	 * again.
	 */
	private void freshProcess() {
		String app = "com.dormeren.vvmclient.android.";
		String[][] singletons = { { app + "service.imap.MessageHandling", "mInstance", "mContext" },
				{ app + "service.imap.ImapClient", "store", "session" }, { app + "service.sms.client.ClientSMSManager", "mInstance" },
				{ app + "service.status.PhoneStatus", "mInstance" }, { app + "service.status.WifiStatus", "mInstance" },
				{ app + "tools.GreetingManager", "mInstance" }, { "com.dormeren.common.android.tools.NetworkStatus", "mInstance" },
				{ "com.dormeren.common.android.contacts.ContactCache", "mCache" } };
		try {
			Field looper = VVMApplication.class.getDeclaredField("mInnerLooper");
			looper.setAccessible(true);
			Field connection = VVMLooper.class.getDeclaredField("mServiceConnection");
			connection.setAccessible(true);
			if (shadowOf(app()).getBoundServiceConnections().contains(connection.get(looper.get(null)))) {
				return;
			}
			MainService stale = VVMApplication.getService();
			if (null != stale) {
				Field worker = MainService.class.getDeclaredField("mLooper");
				worker.setAccessible(true);
				stale.onDestroy();
				((Looper) worker.get(stale)).getThread().join(30000);
			}
			for (String[] fields : singletons) {
				for (int i = 1; i < fields.length; i++) {
					set(Class.forName(fields[0]), fields[i], null);
				}
			}
			set(Class.forName(app + "service.imap.ImapClient"), "sessionCounter", 0);
			looper.set(null, new VVMLooper());
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
		VVMApplication.startService((android.os.Handler) null);
	}

	private static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the launcher activity, as the home screen does. */
	public Activity launch() {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		start(intent, null);
		run(0);
		return top();
	}

	/** Starts an activity of the app, as another app or a notification would. */
	public Activity open(Intent intent) {
		start(intent, null);
		run(0);
		return top();
	}

	/**
	 * Sends a system broadcast as Android does. Robolectric registers manifest receivers without
	 * the data of their filters, so a broadcast with data (e.g. MEDIA_MOUNTED on file://) goes to
	 * the receivers the package manager resolves for it.
	 */
	public void broadcast(Intent intent) {
		if (null == intent.getData()) {
			app().sendBroadcast(intent);
		} else {
			for (ResolveInfo r : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
				app().sendBroadcast(new Intent(intent).setClassName(r.activityInfo.packageName, r.activityInfo.name));
			}
		}
		run(0);
	}

	public Activity top() {
		return mTasks.isEmpty() ? null : mTasks.peek().controller.get();
	}

	/** Lets the phone run for the given simulated time, in steps of 100 ms. */
	public void run(long millis) {
		long elapsed = 0;
		do {
			long step = Math.min(100, millis - elapsed);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(step, 0)));
			elapsed += Math.max(step, 1);
		} while (pump() || elapsed < millis);
	}

	/** Waits in real time (the service works on its own thread) until the condition holds. */
	public boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			run(100);
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	private boolean pump() {
		boolean changed = false;
		Activity top = top();
		if (null != top) {
			// the recorder hands back the latest start first: bring them up in the order started
			Deque<ShadowActivity.IntentForResult> started = new ArrayDeque<ShadowActivity.IntentForResult>();
			ShadowActivity.IntentForResult next;
			while (null != (next = shadowOf(top).getNextStartedActivityForResult())) {
				shadowOf(app()).getNextStartedActivity();
				started.push(next);
			}
			if (!started.isEmpty()) {
				for (ShadowActivity.IntentForResult each : started) {
					start(each.intent, each.requestCode >= 0 ? top : null);
				}
				changed = true;
			} else if (top.isFinishing() || top.isDestroyed()) {
				finishTop();
				changed = true;
			}
		}
		Intent service;
		while (null != (service = shadowOf(app()).getNextStartedService())) {
			mPendingServices.add(service);
		}
		while (!mPendingServices.isEmpty() && deliver(mPendingServices.peek())) {
			mPendingServices.poll();
			changed = true;
		}
		report();
		return changed;
	}

	private void start(Intent intent, Activity requester) {
		Activity previous = top();
		if (null != previous) {
			mTasks.peek().controller.windowFocusChanged(false).pause();
		}
		ActivityController<? extends Activity> controller;
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			controller = Robolectric.buildActivity(type, intent);
		} catch (ClassNotFoundException | NullPointerException e) {
			// An intent without a component is logged and dropped here rather than resolved,
			// whereas Android resolves an implicit intent to a matching activity and throws
			// ActivityNotFoundException from startActivity when none matches.
			mLog.println("[phone] no activity for " + intent);
			if (null != previous) {
				mTasks.peek().controller.resume();
			}
			return;
		}
		mTasks.push(new Task(controller, intent, requester));
		mLog.println("[activity] " + intent.getComponent().getShortClassName());
		// An activity that finishes in onCreate goes straight to onDestroy, as on Android.
		if (controller.create().get().isFinishing()) {
			controller.destroy();
		} else {
			controller.start().postCreate(null).resume().visible().topActivityResumed(true).windowFocusChanged(true);
		}
		if (null != previous && !previous.isFinishing()) {
			mTasks.stream().skip(1).findFirst().get().controller.stop();
		}
	}

	private void finishTop() {
		Task done = mTasks.pop();
		Activity activity = done.controller.get();
		if (!activity.isDestroyed()) {
			// The finished activity here runs onPause, onStop and onDestroy before the one below
			// it restarts. On Android it is only paused first, and it is stopped and destroyed
			// after the activity below has resumed.
			done.controller.pause().stop().destroy();
		}
		mLog.println("[finished] " + activity.getClass().getSimpleName());
		Activity back = top();
		if (null == back) {
			return;
		}
		if (back == done.requester) {
			ShadowActivity shadow = shadowOf(activity);
			// The result arrives here before onRestart and onStart. Android calls onActivityResult
			// after them, immediately before onResume.
			shadowOf(back).receiveResult(done.intent, shadow.getResultCode(), shadow.getResultIntent());
		}
		if (back.isFinishing()) {
			return;
		}
		mTasks.peek().controller.restart().resume().windowFocusChanged(true);
		mLog.println("[activity] back to " + back.getClass().getSimpleName());
	}

	/** Returns false while the service the intent is for is still being bound. */
	private boolean deliver(Intent intent) {
		ComponentName component = intent.getComponent();
		if (null == component) {
			return true;
		}
		Service service = mServices.get(component);
		if (null == service && MainService.class.getName().equals(component.getClassName())) {
			service = VVMApplication.getService();
			if (null == service) {
				return false;
			}
		}
		if (null == service) {
			try {
				service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent)
						.create().get();
			} catch (ClassNotFoundException e) {
				return true;
			}
		}
		mServices.put(component, service);
		// Start ids here are counted across all services together, whereas Android numbers each
		// service's start requests separately.
		service.onStartCommand(intent, 0, ++mStartId);
		return true;
	}

	private void report() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (null != dialog && dialog != mLastDialog && dialog.isShowing()) {
			mLastDialog = dialog;
			CharSequence title = shadowOf(dialog).getTitle();
			mLog.println("[dialog] " + (null == title ? dialog.getClass().getSimpleName() : title));
		}
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		if (null != toast && !toast.equals(mLastToast)) {
			mLastToast = toast;
			mLog.println("[toast] " + toast);
		}
	}
}
