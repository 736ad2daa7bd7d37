package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stand-in for the phone's system side around the app under Robolectric: it brings up the server
 * stand-ins, launches activities the way the activity manager does (launcher intent, started
 * activities on top, results back to the caller), answers the permission request as a user
 * tapping Allow, delivers onStartCommand to started services (Robolectric only records
 * startService) and writes each screen to target/screens.
 */
public final class Host {
	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private static final List<Intent> requests = new ArrayList<Intent>();
	private static int startId;
	private static int shot;

	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the server stand-ins; safe to call more than once. */
	public static void up() {
		MailServers.start();
		GatewayServer.start();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Robolectric.setupContentProvider(DeviceContactsProvider.class, "contacts");
		stack.clear();
		requests.clear();
		// The runtime's own handler for uncaught exceptions, which a phone always has: it logs them.
		if (Thread.getDefaultUncaughtExceptionHandler() == null)
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread thread, Throwable e) {
					System.err.println("FATAL EXCEPTION: " + thread.getName());
					e.printStackTrace();
				}
			});
	}

	/** Closes every open activity, top first, as when the app's task is removed. */
	public static void down() {
		while (!stack.isEmpty()) {
			ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		requests.clear();
	}

	/** Launches the app through its launcher intent, allows its permission request, starts services. */
	public static Activity launch() throws Exception {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Activity main = start(launcher, null);
		allowPermissions(main);
		return top();
	}

	/**
	 * The activity on top, after delivering the services' start commands and starting any
	 * activity the app has asked for in the meantime.
	 */
	public static Activity top() throws Exception {
		deliverStartedServices();
		Intent next;
		while ((next = nextStarted()) != null) {
			// Intents the app cannot answer itself (the permission dialog, viewers) are the system's.
			if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app().getPackageName()))
				continue;
			start(next, current());
		}
		return current();
	}

	/** The activities the app has open, bottom first. */
	public static List<Activity> activities() {
		List<Activity> list = new ArrayList<Activity>();
		for (ActivityController<? extends Activity> controller : stack)
			list.add(controller.get());
		return list;
	}

	private static Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	private static Intent nextStarted() {
		ShadowActivity.IntentForResult forResult = shadowOf(app()).getNextStartedActivityForResult();
		return forResult == null ? null : forResult.intent;
	}

	private static Activity start(Intent intent, Activity parent) throws Exception {
		if (parent != null)
			stack.get(stack.size() - 1).pause().stop();
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		stack.add(controller);
		requests.add(intent);
		idle();
		return controller.get();
	}

	/** Closes the top activity if it has finished, hands its result to the one below and resumes it. */
	public static Activity back() throws Exception {
		idle();
		ActivityController<? extends Activity> child = stack.remove(stack.size() - 1);
		Intent request = requests.remove(requests.size() - 1);
		Activity done = child.get();
		if (!done.isFinishing())
			done.finish();
		child.pause().stop().destroy();
		if (!stack.isEmpty()) {
			ShadowActivity shadow = shadowOf(done);
			shadowOf(current()).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
			stack.get(stack.size() - 1).restart().resume();
		}
		return top();
	}

	/** Answers the last permission request as a user tapping Allow. */
	public static void allowPermissions(Activity activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null)
			return;
		shadowOf(app()).grantPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		idle();
	}

	/** Delivers onStartCommand to each service the app started, on the instance its binding created. */
	public static void deliverStartedServices() throws Exception {
		Intent intent;
		while ((intent = Framework.StartedServices.next()) != null) {
			Service service = running(intent);
			if (service != null)
				service.onStartCommand(intent, 0, ++startId);
		}
		idle();
	}

	/** The running instance of the service the intent names (created by binding when needed). */
	public static Service running(Intent intent) throws Exception {
		final IBinder[] binder = new IBinder[1];
		ServiceConnection probe = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				binder[0] = service;
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		app().bindService(intent, probe, Context.BIND_AUTO_CREATE);
		idle();
		app().unbindService(probe);
		if (binder[0] == null)
			return null;
		return (Service) binder[0].getClass().getMethod("getService").invoke(binder[0]);
	}

	/** Runs what is queued on the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread until the condition holds, for at most timeoutMs. */
	public static void waitFor(String what, Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (Boolean.TRUE.equals(condition.call()))
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** Writes the activity's screen to target/screens/NN-name.png and returns its visible texts. */
	public static List<String> screen(Activity activity) throws Exception {
		idle();
		View root = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File dir = new File("target/screens");
			dir.mkdirs();
			File file = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screen " + file + ": " + texts);
		}
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
