/*
 * Shows the web page whose address arrives as the "url" string extra, in a screen-on activity with
 * a close image that finishes it. A spinner ProgressDialog is shared by the WebViewClient and
 * WebChromeClient callbacks: it is shown when a page starts loading and dismissed on page finish,
 * on a load error or once progress reaches 100. While the dialog is up, back or search stops
 * loading and closes the whole activity. Links whose text lacks "http" are passed to other apps,
 * and the isError flag is cleared on each link and set by showError after a load error.
 */
package jp.basicinc.motelife.taiwan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

public class WebActivity extends Activity {
	/**
	 * Webページ表示＋簡易ブラウザ
	 * インテントでURLを渡すと、該当URLのページをWebViewクラスを使って表示します。
	 * @intentparam url 取得したいWebページのアドレス
	 */
	private WebView webView;
	private boolean isError;
	private ProgressDialog progress = null;
	private String PROGRESS_MESSAGE = "Loading...";
	WebActivity me;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake for as long as this activity's window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		me = this;
		
		setContentView(R.layout.webview);
		
		webView = (WebView)findViewById(R.id.webview);
		
		ImageView btn_close = (ImageView)findViewById(R.id.btn_close);
		// Acts on the first touch event, usually the press: it swaps in the pressed image and
		// finishes at once, so there is no release or cancel step.
		btn_close.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				ImageView img = (ImageView)v;
				img.setImageResource(R.drawable.btn_close_r);
				WebActivity.this.finish();
				return false;
			}
		});
		
		// ロード中を表示するプログレスダイアログ
		progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(PROGRESS_MESSAGE);
		// The dialog takes key events while it is shown, so back or search cancels the load and
		// ends the activity, not just the dialog.
		progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
					webView.stopLoading();
					dialog.dismiss();
					WebActivity.this.finish();
					return true;
				} else {
					return false;
				}
			}
		});
		// インテントで渡されたURLを取得
		String url = getIntent().getStringExtra("url");
		// Webﾋﾞｭｰｸﾗｲｱﾝﾄの設定
		WebViewClient webViewClient = new WebViewClient() {
			
			// Holds the dontResend message from an earlier resubmission prompt that came without a
			// resend message.
			private Message mdontResend;
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// 指定のURLの表示が終了したら、
				try {
					// Any exception from checking or dismissing the dialog is swallowed, so page
					// callbacks never throw from here.
					if(progress.isShowing()) {
						progress.dismiss();
					}
				} catch (Exception e) {
				}
				
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// 指定のURLの表示が開始されたら、ﾌﾟﾛｸﾞﾚｽﾊﾞｰｶﾞｸﾞﾙｸﾞﾙ回すお
				try {
					if(!progress.isShowing()){
						progress.show();
					}
				} catch (Exception e) {
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean ret = false;
				isError = false;
				// Any URL whose text lacks "http" anywhere (for example "tel:" or "mailto:") is
				// handed to another app via ACTION_VIEW and not loaded here, even when no app opens
				// it; returning false lets the WebView load the rest itself.
				if (url.indexOf("http") == -1) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}
					ret = true;
				}
				return ret;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				try {
					if(progress.isShowing()){
						progress.dismiss();
					}
				} catch (Exception e) {
				}
				showError();
			}
			
			public void onUnhandledKeyEvent(WebView view, android.view.KeyEvent event) {
		    }
			
			@Override
			public void onFormResubmission(WebView view, Message dontResend,
					Message resend) {
				// Trace: on a first call with resend present, resend is sent and the field is
				// cleared again. If resend is null, dontResend is stored, and from then on each
				// call sends that stored message.
				if (mdontResend != null)
				{
					mdontResend.sendToTarget();
				}
				else
				{
					mdontResend = dontResend;
					if (resend != null)
					{
						resend.sendToTarget();
						mdontResend = null;
					}
				}
			}
		};
		
		// Webﾋﾞｭｰｸﾛｰﾑｸﾗｲｱﾝﾄ
		WebChromeClient webChromeClient = new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				try {
					// Progress can hit 100 before onPageFinished fires, so the dialog may close
					// here first.
					if (100 <= newProgress && progress.isShowing()) {
						progress.dismiss();
					}
				} catch (Exception e) {
				}
			}
		};
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
		webView.setInitialScale(1);
		// Passing true also deletes the on-disk cache, so pages are fetched fresh.
		webView.clearCache(true);
		// WebViewの設定
		webView.setHorizontalScrollBarEnabled(false);// 横スクロールﾊﾞｰの表示設定
		webView.setVerticalScrollBarEnabled(true);// 縦スクロールﾊﾞｰの表示設定
		webView.setVerticalScrollbarOverlay(true);// 縦スクロールﾊﾞｰをコンテンツに重ねて表示
		webView.getSettings().setLoadWithOverviewMode(true);
		//Android4.4以上か判定する
		Log.d(getPackageName(),url);
		// Example: ".../help/a" always gets a wide viewport, while ".../top" gets one only on
		// KitKat (API 19) or later.
		if (url.indexOf("help") != -1) {
			webView.getSettings().setUseWideViewPort(true);
		} else {
			if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
				webView.getSettings().setUseWideViewPort(true);
			} else {
				webView.getSettings().setUseWideViewPort(false);
			}
		}
		webView.getSettings().setSupportZoom(false);
		// 端末でのZoom機構呼び出し
		webView.getSettings().setBuiltInZoomControls(false);
		webView.requestFocus(View.FOCUS_DOWN);
		// Loading comes last so that the first page already uses these clients and settings, and
		// its onPageStarted shows the dialog.
		webView.loadUrl(url);
	}

	/**Error時の処理を行う*/
	public void showError(){
		// Only records the error; nothing is displayed here.
		isError = true;
	}
}
