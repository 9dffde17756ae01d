/*
 * Starts the app in its host, Robolectric, as a device would from the launcher: MainActivity
 * shows the splash, HomeActivity replaces it, and the home screen's title and buttons are
 * printed. Run with: mvn -q test -Dtest=StartApp
 */
package com.fenlelio.vwa.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenlelio.vwa.HomeActivity;
import com.fenlelio.vwa.MainActivity;
import com.fenlelio.vwa.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		System.out.println("splash finished: " + splash.isFinishing());
		System.out.println("title: " + home.getActionBar().getTitle());
		for (int id : new int[] { R.id.buttonContainer, R.id.buttonContainer2 }) {
			ViewGroup column = home.findViewById(id);
			for (int i = 0; i < column.getChildCount(); i++) {
				System.out.println("button: " + ((Button) column.getChildAt(i)).getText());
			}
		}
	}
}
