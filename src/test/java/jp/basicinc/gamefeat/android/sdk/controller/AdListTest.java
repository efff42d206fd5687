/*
 * Drives GameFeatAdListProvider.createAdList against the local AdServer with a stored UUID. The
 * first case checks the progress dialog shown while loading, three rows with their texts and
 * backgrounds, an impression report naming every ad, and where each kind of tap leads. The other
 * cases check that building the list twice adds only one header, and that a refused request shows
 * an error row whose buttons retry or leave.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.basicinc.gamefeat.android.sdk.SdkTestBase;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatAppChildActivity;
import jp.basicinc.gamefeat.android.sdk.view.dialog.GameFeatProgressDialog;
import jp.basicinc.gamefeat.android.sdk.view.list.adapter.GameFeatErrorRowAdapter;
import jp.basicinc.gamefeat.android.sdk.view.list.adapter.GameFeatMultiLineListRowAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdListTest extends SdkTestBase {

	private ListView list;
	private GameFeatAdListProvider provider = new GameFeatAdListProvider();

	/**
	 * The UUID is stored before the list is built, so every request below carries uuid feedc0de.
	 */
	private void createList() {
		storeUuid("feedc0de");
		list = new ListView(activity);
		activity.setContentView(list);
		provider.createAdList(activity, list);
	}

	private static List<String> texts(View row) {
		List<String> texts = new ArrayList<String>();
		for (TextView view : views(row, TextView.class)) texts.add(view.getText().toString());
		return texts;
	}

	/**
	 * Consumes the next started activity, checks that it is GameFeatAppChildActivity and returns
	 * its url extra; each call takes a different intent off the queue.
	 */
	private String childUrl() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(GameFeatAppChildActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("url");
	}

	@Test
	public void listShowsTheAdsRoutesClicksAndReportsImpressions() {
		createList();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof GameFeatProgressDialog);
		assertTrue(progress.isShowing());
		assertTrue(views(progress.getWindow().getDecorView(), ImageView.class).get(0).getDrawable() != null);
		assertEquals("json", awaitRequest("requestAds").params.get("type"));
		assertEquals("feedc0de", server.last("requestAds").params.get("uuid"));
		// The adapter is set only after the response reaches the main looper, and by then the
		// dialog has closed.
		idleUntil(() -> list.getAdapter() instanceof GameFeatMultiLineListRowAdapter);
		assertFalse(progress.isShowing());

		ListAdapter adapter = list.getAdapter();
		assertEquals(3, adapter.getCount());
		View[] rows = new View[3];
		for (int i = 0; i < 3; i++) rows[i] = adapter.getView(i, null, list);
		// Row 0 has a review label that row 1 lacks, and both rows include one TextView with no
		// text.
		assertEquals(List.of("Castle Siege", "Defend the castle.", "レビューを見る", "", "ダウンロードへ"), texts(rows[0]));
		assertEquals(List.of("Ocean Fishing", "Catch the biggest fish.", "", "ダウンロードへ"), texts(rows[1]));
		// The backgrounds alternate: rows 0 and 2 are white, and row 1 is rgb(255, 255, 240).
		assertEquals(Color.WHITE, ((ColorDrawable) rows[0].getBackground()).getColor());
		assertEquals(Color.rgb(255, 255, 240), ((ColorDrawable) rows[1].getBackground()).getColor());
		assertEquals(Color.WHITE, ((ColorDrawable) rows[2].getBackground()).getColor());
		// The impression report puts the three ad IDs in its path, comma-joined in row order.
		awaitRequest("api/v1/countUpAds/501,502,503");

		// A detail page is the detail endpoint with uuid, site_id 1234 and the ad's ID appended.
		String detail = GameFeatAppController.API_DOMAIN + "requestAdDetail/?uuid=feedc0de&site_id=1234&ad_id=";
		list.performItemClick(rows[0], 0, 0);
		assertEquals(detail + "501", childUrl());
		// Tapping row 2 opens its download link directly instead of a child screen.
		list.performItemClick(rows[2], 2, 2);
		assertEquals("http://mirror.example/miner.apk", shadowOf(activity).getNextStartedActivity().getDataString());
		List<Button> buttons = views(rows[0], Button.class);
		buttons.get(0).performClick();
		assertEquals(detail + "501", childUrl());
		// Row 1's button opens the store with ad_id and package. It then reports the click
		// asynchronously, which is why the test waits for ad_id 502.
		views(rows[1], Button.class).get(0).performClick();
		assertEquals("market://details?ad_id=502&id=com.example.fishing", shadowOf(activity).getNextStartedActivity().getDataString());
		idleUntil(() -> server.last("reportClick/") != null && "502".equals(server.last("reportClick/").params.get("ad_id")));
	}

	@Test
	public void headerIsAddedOnceAndTappingItOpensNothing() {
		provider.setShowHeader(true);
		createList();
		idleUntil(() -> list.getAdapter() != null);
		ListAdapter first = list.getAdapter();
		provider.createAdList(activity, list);
		idleUntil(() -> list.getAdapter() != first);
		// Building twice on one ListView still leaves one header, and the count of 4 is the three
		// ads plus that header.
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals(4, list.getAdapter().getCount());

		View header = list.getChildAt(0);
		float x = header.getWidth() / 2f, y = header.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// A touch down and up at the header's centre, followed by a second of idle time so that
		// any delayed click would have run.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void refusedAdsShowTheErrorRowWhoseUpdateAsksAgain() {
		server.refuse(true);
		createList();
		awaitRequest("requestAds");
		idleUntil(() -> list.getAdapter() instanceof GameFeatErrorRowAdapter);
		// The error row has two image buttons: the second requests the ads again, and the first
		// finishes the host activity.
		List<ImageButton> buttons = views(list.getAdapter().getView(0, null, list), ImageButton.class);
		assertEquals(2, buttons.size());
		assertTrue(buttons.get(0).getDrawable() != null && buttons.get(1).getDrawable() != null);

		server.refuse(false);
		// Clearing the log makes awaitRequest see only the retried request.
		server.requests().clear();
		buttons.get(1).performClick();
		awaitRequest("requestAds");
		idleUntil(() -> list.getAdapter() instanceof GameFeatMultiLineListRowAdapter);
		buttons.get(0).performClick();
		assertTrue(activity.isFinishing());
	}
}
