/*
 * Shows one linked page from the ad list in its own web view. It reuses the shared controller
 * instance instead of building one from intent extras. It finishes at once when there is no UUID
 * or no "url" extra, so drawAd only runs with a non-empty URL. The listener works like the list
 * screen's: a plain link opens another child activity, adding one screen per tap, and ad links go
 * to store or browser launches.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAd;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.view.dialog.GameFeatProgressDialog;

public class GameFeatAppChildActivity extends GameFeatAppActivityBase {
	private GameFeatAppController appController;
	private GameFeatAppWebView mWebView = null;
	private GameFeatProgressDialog progress = null;
	private String mUrl;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		appController = getAppController(this);
		
		Intent intent = this.getIntent(); 
		String url = intent.getStringExtra("url");
		// A null extra and an empty one both become "", which the check below treats as nothing to
		// show.
		if (url != null && url.length() > 0) { 
			mUrl = url;
		} else {
			mUrl = "";
		}
		
		// uuid返却されるまで処理ワイト
		if (!appController.isUuid() || mUrl.length() == 0) {
			finish();
			return;
		}
		// プログレスダイアログの設定
		progress = new GameFeatProgressDialog(this);
		progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) ? true : false;
			}
		});
		// drawAd runs after the dialog is created because onStart shows that dialog as soon as the
		// first page begins loading.
		this.drawAd();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * WebViewを生成し、広告リストを描画
	 */
	public void drawAd() {
		RelativeLayout layout = new RelativeLayout(this);
		layout.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		mWebView = new GameFeatAppWebView(this, new GameFeatAppWebViewListener() {
          @Override
          public void onUpdate() {
              // No empty-URL branch is needed here: load(mUrl) at the end of drawAd always sets a
              // non-empty URL, so retry reloads the current page.
              mWebView.retry();
          }
          
          @Override
          public void onBack() {
        	  finish();
          }
          
          @Override
          public void onStart(WebView view, String url, Bitmap favicon) {
        	  if (!progress.isShowing()) progress.show();
          }
          
          @Override
          public void onFinish(WebView view, String url) {
        	  if (progress.isShowing()) progress.dismiss();
          }
          
          @Override
          public void onError(WebView view, int errorCode, String description, String failingUrl) {}
          
          @Override
          public void onClick(WebView view, String url) {
        	  if (appController.isNormalUrl(url)) {
        		  // The link opens in a new child activity instead of loading in place, so Back
        		  // returns to the previous page.
        		  Intent i = new Intent(GameFeatAppChildActivity.this, GameFeatAppChildActivity.class);
        		  i.putExtra("url", url);
        		  startActivity(i);
        	  } else {
        		  GameFeatAd adinfo = appController.addCpiFromUrl(url);
        		  appController.startMarket(GameFeatAppChildActivity.this, adinfo);
        	  }
          }

		@Override
		public void onMarket(String url) {
			// 強制マーケット起動
			GameFeatAd adinfo = appController.addCpiFromMarketUrl(url);
			appController.startBrowser(GameFeatAppChildActivity.this, adinfo, url);
		}

          @Override
          public void onBrowser(String url) {
            	// 他社ブラウザ設定時マーケットリンク
        	  String dlUrl = appController.getOtherDlUrl(url);
        	  // When there is no download URL the result is empty and the tap is ignored.
        	  if (dlUrl.length() > 0) {
        		  GameFeatAd adinfo = appController.addCpiFromMarketUrl(url);
        		  appController.startBrowser(GameFeatAppChildActivity.this, adinfo, dlUrl);
        	  }
          }
		});
		layout.addView(mWebView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
		this.setContentView(layout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		// Loading comes last so the listener and the layout are in place before any page callback
		// fires.
		mWebView.load(mUrl);
	}
	
	/**
	 * ChildActivity用のGameFeatAppControllerを取得
	 * @param activity Activity
	 * @return GameFeatAppController
	 */
	@Override
	protected GameFeatAppController getAppController(Activity activity){
		// Returns the shared controller from getIncetance and only refreshes its site id. Unlike
		// the base version, it does not read site id or ads type from the intent.
		GameFeatAppController appController = GameFeatAppController.getIncetance(activity);
       appController.loadSiteId();
       return appController;
	}
}
