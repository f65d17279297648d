package com.dk.kiddie;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): LaunchActivity under Robolectric against the server replacement, followed
 * to the main screen, then prints what that screen shows.
 */
public class Start extends AppTestBase {

	@Test
	public void start() {
		Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		show(launch);
		MainActivity main = startNext(MainActivity.class);
		waitUntil(() -> true);
		show(main);
		WebView web = main.getWebView();
		System.out.println("web view loads: " + (web == null ? "-" : shadowOf(web).getLastLoadedUrl()));
	}

	private static void show(Activity a) {
		System.out.println("activity: " + a.getClass().getName());
		System.out.println("texts: " + texts(a.getWindow().getDecorView()));
	}
}
