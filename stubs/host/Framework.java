package host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the parts of the phone's framework that Robolectric fakes too little for this app
 * (registered in robolectric.properties): startService calls are recorded apart from bindService
 * ones, tab hosts and tab activities run their real code, and activities embedded in tabs are
 * started the way the activity manager starts them; https goes through the phone's TLS sockets.
 */
public final class Framework {
	private Framework() {
	}

	/** Records each startService intent, so the host can deliver onStartCommand. */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class StartedServices extends ShadowContextImpl {
		static final List<Intent> started = new ArrayList<Intent>();

		@Implementation
		@Override
		protected ComponentName startService(Intent service) {
			synchronized (started) {
				started.add(service);
			}
			return super.startService(service);
		}

		static Intent next() {
			synchronized (started) {
				return started.isEmpty() ? null : started.remove(0);
			}
		}
	}

	/** TabHost as the platform has it. */
	@Implements(TabHost.class)
	public static class Tabs extends ShadowViewGroup {
	}

	/** TabHost.TabSpec as the platform has it. */
	@Implements(TabHost.TabSpec.class)
	public static class TabSpecs {
	}

	/** TabActivity as the platform has it. */
	@Implements(TabActivity.class)
	public static class TabActivities extends ShadowActivity {
	}

	/** ActivityGroup as the platform has it. */
	@Implements(ActivityGroup.class)
	public static class ActivityGroups extends ShadowActivity {
	}

	/**
	 * Starts, resumes and pauses the activities embedded in a tab host; their windows are not added
	 * to the window manager, so the tab host shows their views in its content, as on the phone.
	 */
	@Implements(LocalActivityManager.class)
	public static class EmbeddedActivities {
		private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<String, ActivityController<? extends Activity>>();
		private String current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			ActivityController<? extends Activity> child = children.get(id);
			if (current != null && !current.equals(id))
				children.get(current).pause();
			if (child == null) {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				child = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
				children.put(id, child);
			} else if (!id.equals(current)) {
				child.resume();
			}
			current = id;
			return child.get().getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> child = children.get(id);
			return child == null ? null : child.get();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : children.get(current).get();
		}

		@Implementation
		protected String getCurrentId() {
			return current;
		}

		@Implementation
		protected void dispatchResume() {
			if (current != null)
				children.get(current).resume();
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (current != null)
				children.get(current).pause();
		}

		@Implementation
		protected void dispatchStop() {
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> child : children.values())
				child.stop().destroy();
			children.clear();
			current = null;
		}
	}

	/**
	 * The bundled http client's default schemes, with https on the phone's own TLS socket factory:
	 * both libraries name theirs org.apache.http.conn.ssl.SSLSocketFactory and the phone's wins, so
	 * it is registered the way the phone's library takes it.
	 */
	@Implements(className = "org.apache.http.impl.conn.SchemeRegistryFactory", isInAndroidSdk = false)
	public static class HttpSchemes {
		@Implementation
		protected static SchemeRegistry createDefault() {
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			return registry;
		}
	}
}
