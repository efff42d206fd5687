package jp.basicinc.motelife.taiwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import adserver.AdServer;
import jp.basicinc.gamefeat.android.sdk.SdkTestBase;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatBannerView;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatIconView;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatPopupDialog;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatWallButtonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends SdkTestBase {

	@Test
	public void startActivatesTheSdkAndShowsItsAds() {
		long expire = System.currentTimeMillis() + 60000;
		// Keys an unexpired cpi entry by the app's own package, so the reportCv sent at start
		// names that package as pid and ad_id 501.
		sdkPreferences(activity).edit().putString("cpi",
				"{\"jp.basicinc.motelife.taiwan\":{\"ad_id\":\"501\",\"expire\":" + expire + ",\"cv_time\":0}}").commit();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		GameFeatWallButtonView wallButton = (GameFeatWallButtonView) layout.getChildAt(0);
		ViewGroup icons = (ViewGroup) layout.getChildAt(1);
		assertTrue(layout.getChildAt(2) instanceof GameFeatBannerView);

		assertEquals("1234", awaitRequest("reportUUID.json").params.get("site_id"));
		AdServer.Request cv = awaitRequest("reportCv/");
		assertEquals("jp.basicinc.motelife.taiwan", cv.params.get("pid"));
		assertEquals("501", cv.params.get("ad_id"));
		awaitRequest("requestBanner");
		// The wall button's id and image arrive asynchronously, so both are polled.
		idleUntil(() -> "7".equals(wallButton.getBtnId()) && wallButton.getImageView().getDrawable() != null);
		String[] names = {"Star Racer", "Ninja Cat", "Word Hunt", "Farm Days"};
		for (int i = 0; i < 4; i++) {
			TextView name = (TextView) ((GameFeatIconView) icons.getChildAt(i)).getChildAt(1);
			// Each icon name is filled in asynchronously, so each one is awaited before it is
			// compared.
			idleUntil(() -> name.getText().length() > 0);
			assertEquals(names[i], name.getText().toString());
		}

		// Back opens a GameFeatPopupDialog instead of leaving the activity.
		main.onBackPressed();
		assertTrue(ShadowDialog.getLatestDialog() instanceof GameFeatPopupDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
