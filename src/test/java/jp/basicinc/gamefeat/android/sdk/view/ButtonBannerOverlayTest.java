/*
 * Checks three views against the local AdServer. The wall button fetches its ID and image, opens
 * the wall and passes its ID on to later ad-list requests. Both banner kinds show a bundled image
 * first and then a fetched one of the same width. The overlay screen loads a page chosen by
 * display_mode and closes on any link.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import jp.basicinc.gamefeat.android.sdk.SdkTestBase;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAdListProvider;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ButtonBannerOverlayTest extends SdkTestBase {

	/**
	 * Returns null when no drawable is set; otherwise the drawable is expected to be a
	 * BitmapDrawable.
	 */
	private static Bitmap bitmap(ImageView view) {
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void wallButtonGetsItsIdAndImageAndOpensTheWall() {
		GameFeatAppController controller = activated("feedc0de");
		GameFeatWallButtonView button = new GameFeatWallButtonView(activity);
		controller.drawGFButton(button);
		assertEquals("1234", awaitRequest("requestWallBtn.json").params.get("site_id"));
		idleUntil(() -> bitmap(button.getImageView()) != null);
		assertEquals("7", button.getBtnId());
		assertEquals(200, bitmap(button.getImageView()).getWidth());

		button.getImageView().performClick();
		Intent wall = shadowOf(activity).getNextStartedActivity();
		assertEquals(GameFeatAppActivity.class.getName(), wall.getComponent().getClassName());
		assertEquals("7", wall.getStringExtra(GameFeatAppController.WALL_BTN_ID_GET_KEY));

		server.requests().clear();
		// A separate provider still sends btn_id 7, so the ID outlives the button that received
		// it.
		new GameFeatAdListProvider().createAdList(activity, new ListView(activity));
		assertEquals("7", awaitRequest("requestAds").params.get("btn_id"));
	}

	@Test
	public void bannersShowTheBundledImageThenTheFetchedOne() {
		activated("feedc0de");
		ImageView[] banners = {new GameFeatBannerView(activity), new GameFeatRectBannerView(activity)};
		// These are captured right after construction, before any response, so they are the
		// bundled images.
		Bitmap[] bundled = {bitmap(banners[0]), bitmap(banners[1])};
		String[] paths = {"requestBanner", "requestRectBanner"};
		int[] widths = {320, 300};
		for (int i = 0; i < 2; i++) {
			ImageView banner = banners[i];
			Bitmap first = bundled[i];
			assertEquals(widths[i], first.getWidth());
			assertEquals("feedc0de", awaitRequest(paths[i]).params.get("uuid"));
			// The bitmaps are compared by identity, because the fetched image has the same width
			// as the bundled one.
			idleUntil(() -> bitmap(banner) != first);
			assertEquals(widths[i], bitmap(banner).getWidth());
		}
	}

	/**
	 * Builds the overlay with the given display_mode and checks that its page loads with the asset
	 * base URL. It then follows one gamefeat-overlay link, checks that the screen finishes and
	 * returns the loaded page.
	 */
	private ShadowWebView.LoadDataWithBaseURL overlay(int displayMode) {
		Activity overlay = Robolectric.buildActivity(GameFeatOverlayActivity.class,
				new Intent(activity, GameFeatOverlayActivity.class).putExtra("display_mode", displayMode)).setup().get();
		WebView view = views(overlay.findViewById(android.R.id.content), WebView.class).get(0);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/", page.baseUrl);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "gamefeat-overlay://click");
		assertTrue(overlay.isFinishing());
		return page;
	}

	@Test
	public void overlayShowsItsPageForTheOrientationAndAnyLinkClosesIt() {
		storeUuid("feedc0de");
		String portrait = overlay(0).data;
		assertTrue(portrait.contains("'gamefeat_overlay_p.png'"));
		assertTrue(portrait.contains(GameFeatAppController.API_DOMAIN + "requestOverlay?uuid=feedc0de&"));
		// Portrait asks for 640 by 960, while landscape swaps to 960 by 640 and names the _l
		// image.
		assertTrue(portrait.contains("&site_id=1234&w=640&h=960&time="));
		String landscape = overlay(1).data;
		assertTrue(landscape.contains("'gamefeat_overlay_l.png'"));
		assertTrue(landscape.contains("&w=960&h=640&time="));
	}
}
