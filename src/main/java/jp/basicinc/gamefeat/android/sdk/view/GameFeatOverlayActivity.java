/*
 * Shows a full-window overlay page. It reads an HTML template from the app's assets and fills two
 * placeholders with a local fallback image name and a controller-supplied image URL, both chosen
 * by the requested display mode. The page loads into a WebView sized to a 960:640 box, landscape
 * or portrait by mode, centered in a RelativeLayout. Any navigation the page attempts closes the
 * activity. resize() is rerun on resume and configuration change so the box follows the current
 * display size.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;

public class GameFeatOverlayActivity extends GameFeatAppActivityBase {

	public static String DISPLAY_MODE = "display_mode";
	public static int DISPLAY_PORTRAIT = 0;
	public static int DISPLAY_LANDSCAPE = 1;
	
	private WebView mWv;
	private static String mUserAgent;
	private int displayMode;

	GameFeatAppController appController;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appController = getAppController(this);
		appController.isUuid();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Intent intent = getIntent();
		// A missing extra falls back to portrait, so only an explicit DISPLAY_LANDSCAPE gives the
		// wide layout.
		displayMode = intent.getIntExtra(DISPLAY_MODE, DISPLAY_PORTRAIT);
		String htmlString = "";
		try{
			// readLine drops line terminators and the lines are appended with nothing between
			// them. Any exception here leaves htmlString empty, and the WebView then loads a blank
			// page.
			InputStream is = this.getResources().getAssets().open("gamefeat_overlay.html");
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			while (true) {
				String s = br.readLine();
				if (s == null) {
					break;
				}
				sb.append(s);
			}

			htmlString = sb.toString();
			is.close();
			} catch (Exception e) {
			}
		
		
		RelativeLayout container = new RelativeLayout(this);
		
		mWv = new WebView(this);
		WebViewClient wvc = new WebViewClient() {
			
			@Override
			public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if(url.indexOf("click") >= 0){
					
				}else if(url.indexOf("close") >= 0){
					
				}
				// Whatever the URL, the activity finishes and true is returned, so the WebView
				// never navigates away from the overlay.
				finish();
				return true;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {
			}
		};
		
		WebChromeClient wcc = new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}
		};
		
		mWv.getSettings().setUserAgentString(mUserAgent);
		mWv.setWebViewClient(wvc);
		mWv.setWebChromeClient(wcc);
		mWv.setVerticalScrollbarOverlay(true);
		mWv.setHorizontalScrollbarOverlay(true);
		mWv.setVerticalScrollBarEnabled(false);
		mWv.setHorizontalScrollBarEnabled(false);
		
		mWv.getSettings().setSupportZoom(false);
		mWv.getSettings().setJavaScriptEnabled(true);
		
		mWv.getSettings().setLoadWithOverviewMode(true);
		
		mWv.setOnTouchListener(new View.OnTouchListener() {
			// Consume move events so the page cannot be scrolled
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every other action returns false, so taps still reach the WebView and links in
				// the page can reach shouldOverrideUrlLoading.
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		});
		
		if(displayMode == DISPLAY_LANDSCAPE){
			// replaceAll treats its first argument as a regular expression and its second as a
			// replacement string, where '$' and '\' have special meaning, so a URL containing them
			// would not be inserted verbatim.
			htmlString = htmlString.replaceAll("%defalut_img", "gamefeat_overlay_l.png");
			htmlString = htmlString.replaceAll("%load_img", appController.getOverlayUrl(960,640));
		}else{
			htmlString = htmlString.replaceAll("%defalut_img", "gamefeat_overlay_p.png");
			htmlString = htmlString.replaceAll("%load_img", appController.getOverlayUrl(640,960));
		}
		// The asset base URL lets the bare image names substituted above resolve to files in the
		// assets folder.
		mWv.loadDataWithBaseURL("file:///android_asset/",htmlString ,"text/html", "utf-8", null);
		
		container.addView(mWv);
		// resize() needs mWv and displayMode already set, so it runs after both.
		resize();
		setContentView(container);
		
		WindowManager.LayoutParams  winParams = getWindow().getAttributes();

		winParams.width = WindowManager.LayoutParams.FILL_PARENT; 
		winParams.height = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(winParams);
		
		getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resize();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		resize();
	}
	
	/**
	 * Leaves a margin of ceil(25 * density) pixels on each side of the display's shorter side,
	 * then derives the other side from the 960:640 ratio, whose orientation follows displayMode
	 * rather than the device. Example: density 2, landscape mode on a 1920x1080 display gives
	 * margin 50, height 1080 - 100 = 980, width 980 * 960 / 640 = 1470. Integer division truncates
	 * any remainder.
	 */
	private void resize(){
		WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
		float scaledDensity = this.getResources().getDisplayMetrics().density;
		int sbHeight = (int) Math.ceil(25*scaledDensity);
		Display disp = wm.getDefaultDisplay();
		int dispWidth = disp.getWidth();
		int dispHeight = disp.getHeight();
		int width = 0;
		int height = 0;
		if(displayMode == DISPLAY_LANDSCAPE){
			if(dispWidth > dispHeight){
				height = dispHeight-(sbHeight*2);
				width = height*960/640;
			}else{
				width = dispWidth-(sbHeight*2);
				height = width*640/960;
			}
		}else{
			if(dispWidth > dispHeight){
				height = dispHeight-(sbHeight*2);
				width = height*640/960;
			}else{
				width = dispWidth-(sbHeight*2);
				height = width*960/640;
			}
		}

		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(width,height);
		
		lay.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		mWv.setLayoutParams(lay);
	}
}
