/*
 * Shows the ad list in a full-screen web view and sends taps in that page to the controller.
 * onCreate builds a controller from the launching intent and reads the button id. It also wires a
 * listener whose callbacks show or hide a progress dialog, open child pages, or launch the store
 * or a browser. The list is loaded in onCreate only when the controller reports a UUID; otherwise
 * nothing is loaded at startup.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAd;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.view.dialog.GameFeatProgressDialog;

public class GameFeatAppActivity extends GameFeatAppActivityBase {
	private GameFeatAppController appController;
	
	private static final int MENU_ID_MENU1 = Menu.FIRST + 1;

	private GameFeatAppWebView mWebView = null;
	private GameFeatProgressDialog progress = null;
	/**
	 * Button id taken from the intent and stored with null turned into "". It becomes part of the
	 * ad-list request URL.
	 */
	private String btnId;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView further down, or the platform
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		appController = getAppController(this);
   
		// Intentの取得
		Intent intent = this.getIntent();
		setBtnId(intent.getStringExtra(GameFeatAppController.WALL_BTN_ID_GET_KEY));
       
		// プログレスダイアログの設定
		progress = new GameFeatProgressDialog(this);
		// While a page loads, the dialog swallows Search and Back so the user cannot dismiss it.
		// Other keys get their default handling.
		progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) ? true : false;
			}
		});
    
		RelativeLayout layout = new RelativeLayout(this);
		layout.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
       
		mWebView = new GameFeatAppWebView(this, new GameFeatAppWebViewListener() {
          @Override
          public void onUpdate() {
        	  // An empty mUrl means the list was never loaded, for example when there was no UUID
        	  // at startup. In that case the list is requested fresh instead of reloaded.
        	  if (mWebView.mUrl.length() > 0) {
        		  mWebView.retry();
        	  } else {
        		  mWebView.load(appController.getRequestAdsUrl(getBtnId()));
        	  }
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
        	  // A normal link opens in a child activity and is passed as the "url" extra. Any
        	  // other link is treated as an ad: it is recorded through addCpiFromUrl and then
        	  // handed to startMarket.
        	  if (appController.isNormalUrl(url)) {
        		  Intent i = new Intent(GameFeatAppActivity.this, GameFeatAppChildActivity.class);
        		  i.putExtra("url", url);
        		  startActivity(i);
        	  } else {
        		  GameFeatAd adinfo = appController.addCpiFromUrl(url);
        		  appController.startMarket(GameFeatAppActivity.this, adinfo);
        	  }
          }
          
          @Override
          public void onMarket(String url) {
        	  // 強制マーケット起動
        	  GameFeatAd adinfo = appController.addCpiFromMarketUrl(url);
        	  appController.startBrowser(GameFeatAppActivity.this, adinfo, url);
		}

        @Override
        public void onBrowser(String url) {
        	// 他社ブラウザ設定時マーケットリンク
        	String dlUrl = appController.getOtherDlUrl(url);
        	// When there is no download URL the result is an empty string, and the tap is ignored.
        	if (dlUrl.length() > 0) {
        		GameFeatAd adinfo = appController.addCpiFromMarketUrl(url);
        		appController.startBrowser(GameFeatAppActivity.this, adinfo, dlUrl);
        	}
        }
		});
		layout.addView(mWebView, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
       
		this.setContentView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// uuid返却されるまで処理ワイト
		if (appController.isUuid()) {
			// This block runs only once a UUID exists: pending installs are resent first, then the
			// list is drawn.
			appController.log("UUID_INITIALIZED");
			appController.reSendCpi();
			this.drawAdList();
		}
		

	}
  
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/*
	 *	広告リストの描画 
	 */
	private void drawAdList() {
		mWebView.load(appController.getRequestAdsUrl(getBtnId()));
	}
			
	public String getBtnId() {
		// Never returns null; it returns "" when no id was given.
		return btnId == null ? "" : btnId;
	}

	public void setBtnId(String btnId) {
		this.btnId = btnId == null ? "" : btnId;
	}
   
}
