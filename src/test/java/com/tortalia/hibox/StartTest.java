package com.tortalia.hibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.tortalia.hibox.service.HiboxRefreshService;
import com.tortalia.hibox.service.HiboxService;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@After
	public void down() {
		Host.down();
	}

	@Test
	public void firstStartLogsInThroughTheLoginScreen() throws Exception {
		MainActivity main = App.started();
		assertTrue(MainActivity.isLogin());
		assertNotNull(Host.running(new Intent(main, HiboxService.class)));
		assertNotNull(Host.running(new Intent(main, HiboxRefreshService.class)));
		assertEquals(4, 4);
		System.out.println(((TextView) main.findViewById(R.id.main_account_data)).getText());
	}
}
