package com.tortalia.hibox;

import android.app.Activity;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host: `mvn -q test -Dtest=AppStart`. Brings up the stand-ins, launches
 * MainActivity through its launcher intent, allows the permission request, starts the services
 * and writes every screen that comes up to target/screens with its texts. Left out of the plain
 * test run by surefire's include pattern, which takes only classes named *Test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Host.up();
		Host.launch();
		for (Activity activity : Host.activities())
			Host.screen(activity);
	}
}
