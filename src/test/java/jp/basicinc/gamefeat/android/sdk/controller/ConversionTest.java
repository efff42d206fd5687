/*
 * Checks how addCpi records and sendCpi reports conversions through the cpi JSON kept in the SDK's
 * preferences. Installed apps are reported to a path chosen by ad type and then dropped, while
 * uninstalled ones stay for a later call. Expired records vanish without being sent. A refused
 * report keeps its record and cv_time so that reSendCpi can send it again.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import adserver.AdServer;
import jp.basicinc.gamefeat.android.sdk.SdkTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversionTest extends SdkTestBase {

	/**
	 * This package is reported in the first test without install(), so it counts as installed.
	 */
	private static final String APP = "jp.basicinc.motelife.taiwan";

	/**
	 * Parses the stored records, or "{}" when none are stored; the keys are package names.
	 */
	private JSONObject cpi() {
		try {
			return new JSONObject(sdkPreferences(activity).getString("cpi", "{}"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void installedAppsAreReportedByKindAndDropped() throws Exception {
		install("com.example.starracer");
		install("com.example.castle");
		GameFeatAppController controller = activated("feedc0de");
		controller.addCpi(APP, "501", "");
		controller.addCpi("com.example.starracer", "301", GameFeatAppController.AD_TYPE_ICON);
		controller.addCpi("com.example.castle", "401", GameFeatAppController.AD_TYPE_POPUP);
		controller.addCpi("com.example.later", "999", "");
		controller.sendCpi();

		// An empty type goes to reportCv/, AD_TYPE_ICON to reportIconCv/ and AD_TYPE_POPUP to
		// reportPopupCv/.
		String[][] sent = {{"reportCv/", APP, "501"}, {"reportIconCv/", "com.example.starracer", "301"},
				{"reportPopupCv/", "com.example.castle", "401"}};
		for (String[] expected : sent) {
			AdServer.Request report = awaitRequest(expected[0]);
			assertEquals(expected[1], report.params.get("pid"));
			assertEquals(expected[2], report.params.get("ad_id"));
			assertEquals("feedc0de", report.params.get("uuid"));
			assertTrue(Long.parseLong(report.params.get("cv_time")) > 0);
		}
		// Once the three reports succeed, only the uninstalled package remains.
		idleUntil(() -> cpi().length() == 1);
		assertTrue(cpi().has("com.example.later"));

		// installed after the first check in this process
		install("com.example.later");
		server.requests().clear();
		controller.sendCpi();
		assertEquals("999", awaitRequest("reportCv/").params.get("ad_id"));
	}

	@Test
	public void expiredRecordIsDroppedUnsent() throws Exception {
		GameFeatAppController controller = activated("feedc0de");
		// Setting expire one millisecond in the past makes the record already stale when sendCpi
		// runs.
		sdkPreferences(activity).edit().putString("cpi", "{\"" + APP + "\":{\"ad_id\":\"501\",\"expire\":"
				+ (System.currentTimeMillis() - 1) + ",\"cv_time\":0}}").commit();
		controller.sendCpi();
		// There is no request to wait for here, so a fixed sleep gives any background report time
		// to show up.
		Thread.sleep(200);
		idleUntil(() -> true);
		assertNull(server.last("reportCv/"));
		assertFalse(cpi().has(APP));
	}

	@Test
	public void refusedReportKeepsItsCvTimeAndIsSentAgain() throws Exception {
		GameFeatAppController controller = activated("feedc0de");
		server.refuse(true);
		controller.addCpi(APP, "501", "");
		controller.sendCpi();
		awaitRequest("reportCv/");
		// The failed send still stamps cv_time into the stored record.
		idleUntil(() -> cpi().optJSONObject(APP).optLong("cv_time") > 0);
		long cvTime = cpi().getJSONObject(APP).getLong("cv_time");

		server.refuse(false);
		server.requests().clear();
		controller.reSendCpi();
		// reSendCpi sends the stamped cv_time rather than a new one, and success removes the
		// record.
		assertEquals(String.valueOf(cvTime), awaitRequest("reportCv/").params.get("cv_time"));
		idleUntil(() -> !cpi().has(APP));
	}
}
