package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Starts a named player screen under Robolectric and prints what it shows: its title and its
 * track list. Not a test (surefire leaves it alone); run its main with the screen's class name,
 * e.g. Audioplayer_1596303554_abd254be78.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher {
	private static final String SCREEN = "screen";

	public static void main(String[] args) {
		System.setProperty(SCREEN, args[0]);
		Result result = new JUnitCore().run(ScreenLauncher.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		Class<? extends Activity> screen = Class.forName(ScreenLauncher.class.getPackage().getName()
				+ "." + System.getProperty(SCREEN)).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		runStartedServices();
		System.out.println(activity.getTitle());
		RecyclerView tracks = (RecyclerView) activity.findViewById(R.id.track_list);
		for (int i = 0; i < tracks.getChildCount(); i++)
			System.out.println("  " + ((TextView) tracks.getChildAt(i)).getText());
	}

	/**
	 * The host's part: runs each service the screen started, in turn (as an IntentService would
	 * handle it), and idles the main looper so that its broadcasts reach the screen.
	 */
	static void runStartedServices() throws Exception {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Service.class);
			ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
			Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			onHandleIntent.invoke(service.get(), intent);
			service.destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
