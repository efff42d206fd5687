/*
 * Drives the popup and exit-popup dialogs through the GameFeatAppController returned by
 * activated("feedc0de"). The tests check what each dialog shows, what its clicks do, and which
 * GameFeatPopupListener callbacks fire. Each callback appends a fixed tag to told, so a test can
 * compare the whole ordered list at once. Buttons are picked by image width from the window's
 * decor view. A dialog is fetched with shown(), which also asserts that it is a showing
 * GameFeatPopupDialog.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.basicinc.gamefeat.android.sdk.SdkTestBase;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.view.listener.GameFeatPopupListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PopupDialogTest extends SdkTestBase {

	/**
	 * Holds callback tags in arrival order. JUnit 4 builds a new instance for each test method, so
	 * every test starts with an empty list.
	 */
	private final List<String> told = new ArrayList<String>();

	private final GameFeatPopupListener listener = new GameFeatPopupListener() {
		public void onViewSuccess() { told.add("viewSuccess"); }
		public void onViewError() { told.add("viewError"); }
		public void onClickFinished() { told.add("clickFinished"); }
		public void onClickClosed() { told.add("clickClosed"); }
	};

	/** The dialog's images of the given width, in view order. */
	private static List<ImageView> images(Dialog dialog, int width) {
		return images(dialog.getWindow().getDecorView(), width);
	}

	private Dialog shown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof GameFeatPopupDialog);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void popupShowsAndItsDownloadRecordsACpiAndOpensTheRedirect() throws Exception {
		GameFeatAppController controller = activated("feedc0de");
		controller.showPopupAdDialog(activity, listener);
		Dialog dialog = shown();
		assertEquals(List.of("viewSuccess"), told);
		assertEquals(1, images(dialog, 300).size());
		// The plain popup has no width-111 image, while the exit popup in the next test has two of
		// them.
		assertEquals(0, images(dialog, 111).size());
		awaitRequest("img/popup_banner.png");
		// The width-290 image exists only after the popup_banner.png fetch is done and the looper
		// has idled, so the test waits for it instead of asserting at once.
		idleUntil(() -> images(dialog, 290).size() == 1);

		// Clicking this image stores a cpi entry keyed by package name with ad_id "ad_popup_401",
		// while the redirect URL carries ad_id=401. It also dismisses the dialog without telling
		// any callback, as the list checked after the close click shows.
		images(dialog, 264).get(0).performClick();
		JSONObject cpi = new JSONObject(sdkPreferences(activity).getString("cpi", "{}"));
		assertEquals("ad_popup_401", cpi.getJSONObject("com.example.castle").getString("ad_id"));
		Intent redirect = shadowOf(activity).getNextStartedActivity();
		assertEquals(GameFeatAppController.API_DOMAIN + "requestAdDetail/?ad_id=401", redirect.getDataString());
		assertFalse(dialog.isShowing());

		controller.showPopupAdDialog(activity, listener);
		// The width-33 image dismisses the dialog and tells clickClosed.
		images(shown(), 33).get(0).performClick();
		assertEquals(List.of("viewSuccess", "viewSuccess", "clickClosed"), told);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void exitPopupAddsExitAndCancel() {
		GameFeatAppController controller = activated("feedc0de");
		controller.showExitPopupAdDialog(activity, listener);
		// cancel, then exit, which is brought to the front
		List<ImageView> buttons = images(shown(), 111);
		assertEquals(2, buttons.size());
		// Index 1, the exit button, tells clickFinished.
		buttons.get(1).performClick();
		assertEquals(List.of("viewSuccess", "clickFinished"), told);

		controller.showExitPopupAdDialog(activity, listener);
		// Index 0, cancel, tells clickClosed and dismisses the dialog.
		images(shown(), 111).get(0).performClick();
		assertEquals(List.of("viewSuccess", "clickFinished", "viewSuccess", "clickClosed"), told);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void offlinePopupTellsViewError() {
		GameFeatAppController controller = activated("feedc0de");
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, both show calls tell viewError and neither tells viewSuccess.
		shadowOf(cm).setActiveNetworkInfo(null);
		controller.showPopupAdDialog(activity, listener);
		controller.showExitPopupAdDialog(activity, listener);
		assertEquals(List.of("viewError", "viewError"), told);
	}
}
