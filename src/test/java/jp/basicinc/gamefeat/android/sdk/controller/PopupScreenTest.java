/*
 * Drives GameFeatPopupAdLoader.showPopup against the local AdServer. One case follows the popup
 * screen from the request, through the fetched banner, to a download tap. Another checks the order
 * of requests when no UUID is stored. The last checks that stopping the loader straight away
 * suppresses the screen even though the request still goes out.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;
import jp.basicinc.gamefeat.android.sdk.SdkTestBase;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatIconView;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatPopupActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupScreenTest extends SdkTestBase {

	/**
	 * Waits until an activity has been started, then consumes its intent.
	 */
	private Intent awaitPopupIntent() {
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void showPopupOpensThePopupScreenAndItsDownloadRecordsACpi() throws Exception {
		storeUuid("feedc0de");
		GameFeatPopupAdLoader.getInstance(activity).showPopup(activity, 0, 0);
		assertEquals("feedc0de", awaitRequest("requestPopupIconAds.json").params.get("uuid"));

		Intent intent = awaitPopupIntent();
		assertEquals(GameFeatPopupActivity.class.getName(), intent.getComponent().getClassName());
		// The popup activity is built from the captured intent, because Robolectric records the
		// start but does not launch the activity.
		GameFeatPopupActivity popup = Robolectric.buildActivity(GameFeatPopupActivity.class, intent).setup().get();
		awaitRequest("img/popup_banner.png");
		View root = popup.findViewById(android.R.id.content);
		assertEquals(4, views(root, GameFeatIconView.class).size());
		// bg, close and download, the four icons' images, then the fetched banner
		idleUntil(() -> views(root, ImageView.class).size() == 8);
		// The banner is told apart from the other images by its bitmap width of 290, and the
		// download image by its width of 264.
		assertEquals(1, images(root, 290).size());

		ImageView download = images(root, 264).get(0);
		assertTrue(download.performClick());
		// The popup's cpi record uses ad_popup_401 as its ID, while the opened link carries 401.
		JSONObject cpi = new JSONObject(sdkPreferences(popup).getString("cpi", "{}"));
		assertEquals("ad_popup_401", cpi.getJSONObject("com.example.castle").getString("ad_id"));
		Intent store = shadowOf(popup).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(GameFeatAppController.API_DOMAIN + "requestAdDetail/?ad_id=401", store.getDataString());
		assertTrue(popup.isFinishing());
	}

	@Test
	public void withoutUuidTheLoaderRegistersOneAndReportsInstalledAppsFirst() {
		GameFeatPopupAdLoader.getInstance(activity).showPopup(activity, 0, 0);
		awaitRequest("requestPopupIconAds.json");
		List<String> paths = new ArrayList<String>();
		for (AdServer.Request r : server.requests()) paths.add(r.path);
		// A UUID is requested and installed apps are reported before the popup ads are asked for.
		assertEquals(List.of("requestUUID.json", "requestAppList.json", "reportInstallApps", "requestPopupIconAds.json"), paths);
		AdServer.Request report = server.last("reportInstallApps");
		assertEquals("POST", report.method);
		// Only the host package is listed, since no other app is installed.
		assertEquals("[\"jp.basicinc.motelife.taiwan\"]", report.params.get("packages"));
		assertNotNull(awaitPopupIntent());
	}

	@Test
	public void stoppedLoaderOpensNothing() throws Exception {
		storeUuid("feedc0de");
		GameFeatPopupAdLoader.getInstance(activity).showPopup(activity, 0, 0);
		// Stopping through a fresh controller still reaches the loader that getInstance shares.
		new GameFeatAppController().stopPopupAd(activity);
		awaitRequest("requestPopupIconAds.json");
		// There is nothing to wait for, so a fixed sleep lets the answer arrive before the test
		// checks that no screen opened.
		Thread.sleep(200);
		idleUntil(() -> true);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
