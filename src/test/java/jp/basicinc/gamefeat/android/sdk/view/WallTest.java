package jp.basicinc.gamefeat.android.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import adserver.AdServer;
import jp.basicinc.gamefeat.android.sdk.SdkTestBase;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.enums.GFAdsType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallTest extends SdkTestBase {

	/**
	 * Prefix of every API URL; the routing cases below build their links from it.
	 */
	private static final String BASE = GameFeatAppController.API_DOMAIN;

	/**
	 * Fails at once if the started intent targets another activity class. setup() then takes the
	 * activity through create, start and resume.
	 */
	private Activity open(Class<? extends Activity> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static WebView webView(Activity wall) {
		// Uses the first WebView found under the content view, which both wall activities are
		// expected to have.
		return views(wall.findViewById(android.R.id.content), WebView.class).get(0);
	}

	private static WebViewClient client(WebView view) {
		// The shadow exposes the client installed on the WebView, so the test can call its
		// callbacks directly.
		return shadowOf(view).getWebViewClient();
	}

	@Test
	public void wallLoadsTheAdPageAndRoutesItsLinks() throws Exception {
		GameFeatAppController controller = activated("feedc0de");
		// The entry expires one minute ahead and carries cv_time 1000. The reportCv awaited after
		// the wall opens must carry that same value.
		sdkPreferences(activity).edit().putString("cpi", "{\"com.example.castle\":{\"ad_id\":\"501\",\"expire\":"
				+ (System.currentTimeMillis() + 60000) + ",\"cv_time\":1000}}").commit();
		// The button id "7" ends up as btn_id=7 in the page URL, next to uuid feedc0de, site_id
		// 1234 and site_ver 1.0.
		controller.show(activity, "7");
		Activity wall = open(GameFeatAppActivity.class, shadowOf(activity).getNextStartedActivity());
		WebView view = webView(wall);
		String page = BASE + "requestAds/?uuid=feedc0de&site_id=1234&site_ver=1.0&btn_id=7";
		assertEquals(page, shadowOf(view).getLastLoadedUrl());
		assertEquals("1000", awaitRequest("reportCv/").params.get("cv_time"));

		assertTrue(client(view).shouldOverrideUrlLoading(view, "gamefeat://details?ad_id=501&id=com.example.castle"));
		JSONObject cpi = new JSONObject(sdkPreferences(wall).getString("cpi", "{}"));
		assertEquals("501", cpi.getJSONObject("com.example.castle").getString("ad_id"));
		assertEquals("market://details?id=com.example.castle", shadowOf(wall).getNextStartedActivity().getDataString());
		assertEquals("501", awaitRequest("reportClick/").params.get("ad_id"));

		client(view).shouldOverrideUrlLoading(view, "market://details?ad_id=502&id=com.example.fishing");
		assertEquals("market://details?ad_id=502&id=com.example.fishing", shadowOf(wall).getNextStartedActivity().getDataString());
		idleUntil(() -> "502".equals(server.last("reportClick/").params.get("ad_id")));

		client(view).shouldOverrideUrlLoading(view, BASE + "gfbrowser?ad_id=503&id=com.example.miner&url=http%3A%2F%2Fmirror.example%2Fminer.apk");
		assertEquals("http://mirror.example/miner.apk", shadowOf(wall).getNextStartedActivity().getDataString());

		// A requestAdDetail link opens the ad page activity and passes the whole link as its "url"
		// extra.
		client(view).shouldOverrideUrlLoading(view, BASE + "requestAdDetail/?ad_id=202");
		Intent child = shadowOf(wall).getNextStartedActivity();
		assertEquals(GameFeatAppChildActivity.class.getName(), child.getComponent().getClassName());
		assertEquals(BASE + "requestAdDetail/?ad_id=202", child.getStringExtra("url"));

		client(view).onReceivedError(view, -2, "offline", page);
		assertEquals("file:///android_asset/gamefeat_error.html", shadowOf(view).getLastLoadedUrl());
		client(view).shouldOverrideUrlLoading(view, "gamefeat-error://update");
		assertEquals(page, shadowOf(view).getLastLoadedUrl());
		assertFalse(wall.isFinishing());
		client(view).shouldOverrideUrlLoading(view, "gamefeat-error://back");
		assertTrue(wall.isFinishing());
	}

	@Test
	public void rankingWallUsesItsUrlAndSiteId() {
		// The ranking wall calls requestAdsRanking/ with site_id 10 and an empty btn_id.
		activated("feedc0de").show(activity, GFAdsType.RANKING);
		Activity wall = open(GameFeatAppActivity.class, shadowOf(activity).getNextStartedActivity());
		assertEquals(BASE + "requestAdsRanking/?uuid=feedc0de&site_id=10&site_ver=1.0&btn_id=",
				shadowOf(webView(wall)).getLastLoadedUrl());
	}

	@Test
	public void adPageLoadsItsUrlAndRoutesLinksLikeTheWall() {
		// Activating first matters: the next test shows that an ad page built before activation
		// finishes at once.
		activated("feedc0de");
		String url = BASE + "requestAdDetail/?ad_id=202";
		Activity page = Robolectric.buildActivity(GameFeatAppChildActivity.class,
				new Intent(activity, GameFeatAppChildActivity.class).putExtra("url", url)).setup().get();
		WebView view = webView(page);
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		assertFalse(page.isFinishing());
		client(view).shouldOverrideUrlLoading(view, "gamefeat://details?ad_id=201&id=com.example.lavarunner");
		assertEquals("market://details?id=com.example.lavarunner", shadowOf(page).getNextStartedActivity().getDataString());
		AdServer.Request click = awaitRequest("reportClick/");
		assertEquals("com.example.lavarunner", click.params.get("pid"));
	}

	@Test
	public void adPageClosesWithoutUrlOrUuid() {
		// Built before activation, the page finishes even though it has a URL. After activation, a
		// page without the url extra finishes too.
		Activity noUuid = Robolectric.buildActivity(GameFeatAppChildActivity.class,
				new Intent(activity, GameFeatAppChildActivity.class).putExtra("url", BASE + "requestAdDetail/")).setup().get();
		assertTrue(noUuid.isFinishing());
		activated("feedc0de");
		Activity noUrl = Robolectric.buildActivity(GameFeatAppChildActivity.class).setup().get();
		assertTrue(noUrl.isFinishing());
	}
}
