/*
 * Runs four icon views through a host-style setup and checks what they show and do. The first case
 * covers the impression and ad requests, names, text colour, scaled images and visibility
 * toggling. It also checks that a tap opens the redirect for an uninstalled app but launches an
 * installed one. The second case checks that the icons refetch after the refresh interval and stop
 * once stopIconAd is called.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import adserver.AdServer;
import jp.basicinc.gamefeat.android.sdk.SdkTestBase;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconAdsTest extends SdkTestBase {

	/**
	 * startIcons fills this array, and name and the tests read it, so startIcons must run first.
	 */
	private GameFeatIconView[] icons = new GameFeatIconView[4];

	/** Registers four icons, activates the SDK and starts the icon ads, as a host app does. */
	private GameFeatAppController startIcons() {
		storeUuid("feedc0de");
		GameFeatAppController controller = new GameFeatAppController();
		LinearLayout row = new LinearLayout(activity);
		for (int i = 0; i < 4; i++) {
			icons[i] = new GameFeatIconView(activity);
			icons[i].addLoader(controller);
			row.addView(icons[i], new LinearLayout.LayoutParams(100, 120));
		}
		activity.setContentView(row);
		controller.setIconTextColor(Color.YELLOW);
		// the shortest interval is ten seconds
		controller.setRefreshInterval(1);
		controller.activateGF(activity, true, true, true);
		controller.startIconAd();
		// The tests read all four names right after this wait on the last one.
		idleUntil(() -> name(3).length() > 0);
		return controller;
	}

	private String name(int i) {
		// Child 0 of an icon view is its image, and child 1 is its name label.
		return ((TextView) icons[i].getChildAt(1)).getText().toString();
	}

	/**
	 * Counts every logged request to the path, so repeated fetches of one image show up as a
	 * rising number.
	 */
	private int fetches(String path) {
		int count = 0;
		for (AdServer.Request r : server.requests()) {
			if (r.path.equals(path)) count++;
		}
		return count;
	}

	@Test
	public void iconsShowTheAdsAndOpenTheRedirectOrTheInstalledApp() throws Exception {
		install("com.example.ninjacat");
		GameFeatAppController controller = startIcons();
		assertEquals("1234", awaitRequest("reportIconMediaImp.json").params.get("site_id"));
		assertEquals("4", server.last("requestAdsAll.json").params.get("count"));
		String[] names = {"Star Racer", "Ninja Cat", "Word Hunt", "Farm Days"};
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], name(i));
			assertEquals(Color.YELLOW, ((TextView) icons[i].getChildAt(1)).getCurrentTextColor());
			assertNotNull(((BitmapDrawable) ((ImageView) icons[i].getChildAt(0)).getDrawable()).getBitmap());
		}
		// 80% of the 100x120 view, not turned sideways
		Bitmap icon = ((BitmapDrawable) ((ImageView) icons[0].getChildAt(0)).getDrawable()).getBitmap();
		assertEquals(80, icon.getWidth());
		assertEquals(96, icon.getHeight());

		// invisibleIconAd hides the views with GONE, so they also give up their layout space.
		controller.invisibleIconAd();
		assertEquals(View.GONE, icons[3].getVisibility());
		controller.visibleIconAd();
		assertEquals(View.VISIBLE, icons[3].getVisibility());

		icons[0].performClick();
		JSONObject cpi = new JSONObject(sdkPreferences(activity).getString("cpi", "{}"));
		// Star Racer is not installed, so it gets a record with the ad_icon_ prefix and a redirect
		// to its detail URL.
		assertEquals("ad_icon_301", cpi.getJSONObject("com.example.starracer").getString("ad_id"));
		Intent redirect = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, redirect.getAction());
		assertEquals(GameFeatAppController.API_DOMAIN + "requestAdDetail/?ad_id=301", redirect.getDataString());

		icons[1].performClick();
		// Ninja Cat is installed, so the tap launches that app instead.
		assertEquals("com.example.ninjacat", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void iconsRefreshWhileShownAndStopWhenStopped() throws Exception {
		GameFeatAppController controller = startIcons();
		// A later fetch of the same image shows that a refresh happened.
		int first = fetches("img/icon1.png");
		idleUntil(() -> fetches("img/icon1.png") > first);
		controller.stopIconAd();
		// The pause and idle let in-flight fetches land before the baseline is taken.
		Thread.sleep(500);
		idleUntil(() -> true);
		int stopped = fetches("img/icon1.png");
		// Waiting 11 seconds, just past the shortest interval, would reveal one more fetch if the
		// refresh timer still ran.
		long end = System.currentTimeMillis() + 11000;
		while (System.currentTimeMillis() < end) {
			idleUntil(() -> true);
			Thread.sleep(100);
		}
		assertEquals(stopped, fetches("img/icon1.png"));
	}
}
