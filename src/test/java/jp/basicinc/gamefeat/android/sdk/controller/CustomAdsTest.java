package jp.basicinc.gamefeat.android.sdk.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.HashMap;

import jp.basicinc.gamefeat.android.sdk.SdkTestBase;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatAppChildActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomAdsTest extends SdkTestBase {

	@Test
	public void customAdClicksAreRoutedLikeTheWalls() throws Exception {
		GameFeatAppController controller = activated("feedc0de");
		HashMap<String, String> ad = controller.getCustomAds().get(0);
		assertEquals("gamefeat://details?ad_id=201&id=com.example.lavarunner", ad.get("url"));

		controller.onAdStoreClick(ad);
		// The record exists as soon as onAdStoreClick returns, so it is read without waiting; only
		// the click report is awaited.
		JSONObject cpi = new JSONObject(sdkPreferences(activity).getString("cpi", "{}"));
		assertEquals("201", cpi.getJSONObject("com.example.lavarunner").getString("ad_id"));
		assertEquals("market://details?id=com.example.lavarunner", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals("com.example.lavarunner", awaitRequest("reportClick/").params.get("pid"));

		controller.onAdReviewClick(ad);
		Intent review = shadowOf(activity).getNextStartedActivity();
		assertEquals(GameFeatAppChildActivity.class.getName(), review.getComponent().getClassName());
		assertEquals(ad.get("urlReview"), review.getStringExtra("url"));
	}
}
