package jp.basicinc.gamefeat.android.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.AdServer;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatPopupAdLoader;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/** Starts the ad-server stand-in for each test and clears the SDK's static instances. */
public abstract class SdkTestBase {

	protected AdServer server;
	protected Activity activity;

	@Before
	public void startServer() throws Exception {
		// The SDK keeps its single instances in these static fields. Clearing them keeps one
		// test's state out of the next.
		clearStatic(GameFeatAppController.class, "instance");
		clearStatic(GameFeatPopupAdLoader.class, "instance");
		server = AdServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static void clearStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// A null receiver sets a static field. This throws if the field is renamed or made final.
		field.set(null, null);
	}

	/** Runs the main looper until the condition holds, as the app's AsyncTasks answer there. */
	protected static void idleUntil(BooleanSupplier condition) {
		// Gives up after 20 seconds and fails with "timed out" instead of hanging.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleeps let background threads make progress between idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One last idle runs whatever the final background result posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The views of a type under a root, in view order. */
	protected static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth-first with the parent before its children, so results follow view order.
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		}
		return found;
	}

	/** The images under a root whose bitmap has the given width, in view order. */
	protected static List<ImageView> images(View root, int width) {
		List<ImageView> found = new ArrayList<ImageView>();
		for (ImageView view : views(root, ImageView.class)) {
			// Only bitmap drawables are counted; any other drawable, or none, is skipped.
			if (view.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width) found.add(view);
		}
		return found;
	}

	/** Waits for a request to the stand-in and for its answer to reach the main looper. */
	protected AdServer.Request awaitRequest(String path) {
		idleUntil(() -> server.last(path) != null);
		// Idles once more to run anything posted after the request was recorded, such as the
		// task's result callback.
		idleUntil(() -> true);
		return server.last(path);
	}

	protected SharedPreferences sdkPreferences(Context context) {
		// Tests read and write the SDK's stored values through this file, named with the prefix
		// plus the package name of the context.
		return context.getSharedPreferences("gamefeat_sdk_" + context.getPackageName(), Context.MODE_PRIVATE);
	}

	/** Installs another app, with a launcher activity so that it can be opened. */
	protected void install(String packageName) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// A real temporary data directory lets createPackageContext open this package's
		// preferences.
		info.applicationInfo.dataDir = Files.createTempDirectory(packageName).toString();
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		pm.installPackage(info);
		ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
		// The MAIN and LAUNCHER filter makes the package resolve as something that can be
		// launched.
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);
	}

	/** Stores a UUID in the SDK's preferences, as a returning user has one. */
	protected void storeUuid(String uuid) {
		// commit, not apply, so the value is written before the SDK reads it.
		sdkPreferences(activity).edit().putString("uuid", uuid).commit();
	}

	/** Activates the SDK with a UUID stored before, as a returning user. */
	protected GameFeatAppController activated(String uuid) {
		storeUuid(uuid);
		GameFeatAppController controller = new GameFeatAppController();
		controller.activateGF(activity, true, true, true);
		// Waits until the ads response is stored, so the returned controller already holds the
		// custom ads.
		idleUntil(() -> sdkPreferences(activity).contains("json_customs"));
		return controller;
	}
}
