package jp.basicinc.motelife.taiwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	private WebActivity start(String url) {
		Intent intent = new Intent().putExtra("url", url);
		ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, intent);
		return controller.setup().get();
	}

	@Test
	public void loadsTheUrlAndRoutesLinks() {
		WebActivity activity = start("http://example.test/help/index.html");
		WebView webView = activity.findViewById(R.id.webview);
		assertEquals("http://example.test/help/index.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getUseWideViewPort());

		WebViewClient client = shadowOf(webView).getWebViewClient();
		// An http link returns false, so the WebView loads it itself.
		assertEquals(false, client.shouldOverrideUrlLoading(webView, "http://example.test/next"));
		// Any other scheme is consumed and sent out as an ACTION_VIEW intent with the link as its
		// data.
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0123"));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("tel:0123", next.getDataString());
		// a scheme that no installed app opens
		shadowOf(activity.getApplication()).checkActivities(true);
		// The unresolvable link is still reported as handled, and no exception escapes.
		assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.example.none"));
	}

	@Test
	public void closeButtonShowsPressedImageAndCloses() {
		WebActivity activity = start("http://example.test/");
		ImageView close = activity.findViewById(R.id.btn_close);
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (1, 1), with no ACTION_UP, is enough to switch to btn_close_r
		// and finish.
		close.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(R.drawable.btn_close_r, shadowOf(close.getDrawable()).getCreatedFromResId());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backInTheProgressDialogStopsAndCloses() {
		WebActivity activity = start("http://example.test/");
		WebView webView = activity.findViewById(R.id.webview);
		// Calling onPageStarted directly is what shows the progress dialog.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://example.test/", null);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The dialog consumes Back and finishes the activity.
		assertTrue(progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.isFinishing());
	}
}
