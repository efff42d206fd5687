/*
 * Shows a popup ad over a dimmed full-screen container. Its dialog is built from asset bitmaps
 * (background, close button, download button, and an exit button in exit mode), a banner fetched
 * asynchronously, and four icon views fed by a controller from a JSON array in the intent. Layout
 * values start in density-independent units, switch to a landscape set when the display is wider
 * than tall, and are multiplied by scaledDensity. The download button goes through popupAdClick,
 * which launches the installed package or records a CPI and opens the redirect URL, then finishes.
 * onResume plays a fade-and-scale entry, and onPause finishes the activity.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAsyncRequestImage;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAsyncRequestImageListener;
import jp.basicinc.gamefeat.android.sdk.util.GameFeatImageUtil;
import jp.basicinc.gamefeat.android.sdk.view.dialog.GameFeatProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;

public class GameFeatPopupActivity extends Activity {
	public final static String REDIRECT_URL = "redirect_url";
	public final static String BANNER_IMAGE_URL = "";
	public final static String BANNER_IMAGE = "banner_image";
	public final static String LINK_TYPE = "link_type";
	public final static String DISPLAY_MODE = "display_mode";
	public final static String EXIT_MODE = "exit_mode";
	public final static String PACKAGE_NAME = "package_name";
	public static final String AD_ID = "ad_id";
	public final static String POPUP_ICON_ARRAY = "popup_icon_array";
	public final static int DISPLAY_PORTRAIT = 0;
	public final static int DISPLAY_LANDSCAPE = 1;
	
	private int displayMode;
	
	private ImageView banner;
	private ImageView close;
	private ImageView dlBtn;
	private ImageView bg;
	private ImageView exit;
	private GameFeatProgressDialog progress=null;
	private RelativeLayout container=null;
	private RelativeLayout dialog_container=null;
	private String redirectUrl = null;
	private String bannerUrl = null;
	private String linkType = null;
	private String mPackagename = null;
	private String mAdid = null;
	private String bannerImageUrl = null;
	private GameFeatAppController myIconAdLoader;
	private float scaledDensity;

	/**
	 * These defaults are portrait values in density-independent units. onCreate may swap in
	 * landscape values and then converts bg, close, exit, dl sizes and icon sizes to pixels in
	 * place. The banner fields, dlLeft and dlTop stay unscaled and are multiplied at each use, so
	 * scaling any field twice would double its size.
	 */
	private int bgWidth = 300;
	private int bgHeight = 485;
	private int bannerWidth = 290;
	private int bannerHeight = 240;
	private int bannerLeft = 5;
	private int bannerTop = 40;
	private int closeWidth = 33;
	private int closeHeight = 33;
	private int exitWidth = 111;
	private int exitHeight = 31;
	private int dlWidth = 264;
	private int dlHeight = 42;
	private int dlLeft = 15;
	private int dlTop = 300;
	
	/**
	 * In portrait the four icons sit in one row: iconLeft from the left, each iconLeftStep further
	 * right, and iconTopStep of 0 keeps them at the same height.
	 */
	private int iconWidth = 70;
	private int iconHeight = 70;
	private int iconLeft = 10;
	private int iconTop = 380;
	private int iconLeftStep = 70;
	private int iconTopStep = 0;
	
	/**
	 * Pixel offsets of the four icons inside dialog_container, filled in onCreate.
	 */
	private int icon1X = 0;
	private int icon2X = 0;
	private int icon3X = 0;
	private int icon4X = 0;
	private int icon1Y = 0;
	private int icon2Y = 0;
	private int icon3Y = 0;
	private int icon4Y = 0;
	
	private boolean isPortrait = true;
	
	private Boolean exitMode = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		JSONArray popupIconArray = null;
		
		int top,left;
		displayMode = intent.getIntExtra(DISPLAY_MODE, DISPLAY_PORTRAIT);
		redirectUrl = intent.getStringExtra(REDIRECT_URL);
		mPackagename = intent.getStringExtra(PACKAGE_NAME);
		mAdid = intent.getStringExtra(AD_ID);
		bannerImageUrl = intent.getStringExtra(BANNER_IMAGE_URL);
		// Any non-null value, even an empty string, turns exit mode on.
		if(intent.getStringExtra(EXIT_MODE) != null)
			exitMode = true;
		else
			exitMode = false;
		String popupIconString = intent.getStringExtra(POPUP_ICON_ARRAY);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		int dispWidth = disp.getWidth();
		int dispHeight = disp.getHeight();
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		scaledDensity = metrics.scaledDensity;
		
		// Orientation comes from the current display shape, not from the displayMode extra.
		if(dispWidth > dispHeight){
			isPortrait = false;
			
			bgWidth = 404;
			bgHeight = 282;
			bannerWidth = 271;
			bannerHeight = 226;
			bannerLeft = 124;
			bannerTop = 11;
			closeWidth = 30;
			closeHeight = 30;
			dlWidth = 270;
			dlHeight = 31;
			dlLeft = 123;
			dlTop = 244;
			
			iconWidth = 55;
			iconHeight = 55;
			
			// Landscape puts the icons in a 2x2 grid at x 7 and 60, with rows at y 145 and 210, or
			// at 110 and 175 in exit mode. With density 2, icon1 lands at (14, 290) outside exit
			// mode.
			icon1X=(int)(scaledDensity*7);
			icon1Y=exitMode ? (int)(scaledDensity*110) : (int)(scaledDensity*145);

			icon2X=(int)(scaledDensity*60);
			icon2Y=exitMode ? (int)(scaledDensity*110) : (int)(scaledDensity*145);
			
			icon3X=(int)(scaledDensity*7);
			icon3Y=exitMode ? (int)(scaledDensity*175) : (int)(scaledDensity*210);

			icon4X=(int)(scaledDensity*60);
			icon4Y=exitMode ? (int)(scaledDensity*175) : (int)(scaledDensity*210);	
		}
		else{
			// The steps are scaled first and then added to the scaled start. With density 2:
			// icon1X = 20, icon2X = 20 + 140 = 160, icon3X = 300, icon4X = 440, and all four Y
			// values are 760.
			iconLeftStep=(int)(scaledDensity*iconLeftStep);
			iconTopStep=(int)(scaledDensity*iconTopStep);

			icon1X=(int)(scaledDensity*iconLeft);
			icon1Y=(int)(scaledDensity*iconTop);
			icon2X=(int)(scaledDensity*iconLeft+(iconLeftStep*1));
			icon2Y=(int)(scaledDensity*iconTop+(iconTopStep*1));
			icon3X=(int)(scaledDensity*iconLeft+(iconLeftStep*2));
			icon3Y=(int)(scaledDensity*iconTop+(iconTopStep*2));
			icon4X=(int)(scaledDensity*iconLeft+(iconLeftStep*3));
			icon4Y=(int)(scaledDensity*iconTop+(iconTopStep*3));

		}
		
		bgWidth = (int)(scaledDensity*bgWidth);
		bgHeight = (int)(scaledDensity*bgHeight);
		closeWidth = (int)(scaledDensity*closeWidth);
		closeHeight = (int)(scaledDensity*closeHeight);
		exitWidth = (int)(scaledDensity*exitWidth);
		exitHeight = (int)(scaledDensity*exitHeight);
		dlWidth = (int)(scaledDensity*dlWidth);
		dlHeight = (int)(scaledDensity*dlHeight);
		
		iconWidth = (int)(scaledDensity*iconWidth);
		iconHeight = (int)(scaledDensity*iconHeight);
		
		// On malformed JSON the stack trace is printed and popupIconArray stays null, which is
		// then handed to the controller as is.
		try {
			popupIconArray = new JSONArray(popupIconString);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		linkType = intent.getStringExtra(LINK_TYPE);
		
		container = new RelativeLayout(this);
		// Alpha 150 of 255 on black dims whatever is behind the popup.
		container.setBackgroundColor(Color.argb(150, 0, 0, 0));
		container.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
		
		dialog_container = new RelativeLayout(this);
		bg = new ImageView(this);

		String bgBmpName;
		// Portrait uses one background whether or not exit mode is on, while landscape has a
		// separate exit variant with room for the exit button.
		if(isPortrait)
			bgBmpName = "gamefeat_popup_bg.png";
		else if(exitMode)
				bgBmpName = "gamefeat_popup_bg_land_exit.png";
		else
				bgBmpName = "gamefeat_popup_bg_land.png";
				
		Bitmap bgBmp = GameFeatImageUtil.getAssetsImage(this, bgBmpName);
		bg.setImageBitmap(bgBmp);
		RelativeLayout.LayoutParams bg_params
			= new RelativeLayout.LayoutParams(bgWidth,bgHeight);
		// Aligning both the background and the close button to the parent's right edge puts the
		// close button on the background's top-right corner.
		bg_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		dialog_container.addView(bg,bg_params);

		banner = new ImageView(this);
		// The banner view is only attached in the download's onSuccess, so if the download fails
		// no banner appears.
		loadPopupImage(bannerImageUrl);
		
		// These params use the bitmap's raw size plus 200 only until resize() at the end of
		// onCreate replaces them with the scaled background size.
		RelativeLayout.LayoutParams dialog_params = new RelativeLayout.LayoutParams(
				bgBmp.getWidth(),
				bgBmp.getHeight()+200);
	    dialog_params.addRule(RelativeLayout.CENTER_IN_PARENT);

	    container.addView(dialog_container,dialog_params);
	    
	    close = new ImageView(this);
	    Bitmap closebmp = GameFeatImageUtil.getAssetsImage(this,
	    		isPortrait ? "gamefeat_popup_close.png" : "gamefeat_popup_close_land.png"
	    		);
	    
	    close.setImageBitmap(closebmp);
	    
		RelativeLayout.LayoutParams close_params
				= new RelativeLayout.LayoutParams(closeWidth,closeHeight);
		close_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

	    dialog_container.addView(close,close_params);
	    
	    close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	    
	    // The exit button sits at dp offset (93, 458) in portrait or (5, 245) in landscape.
	    if(exitMode)
	    {
	    	exit = new ImageView(this);
	    	Bitmap exitBmp = GameFeatImageUtil.getAssetsImage(this, "gamefeat_popup_exit_land.png");
			exit.setImageBitmap(exitBmp);
			
			RelativeLayout.LayoutParams exit_params = new RelativeLayout.LayoutParams(exitWidth,exitHeight);
	
			int mLeft;
			if(isPortrait)
				mLeft = 93;
		    else
		    	mLeft = 5;
				
			int exitTopDp;
			
			if(isPortrait)
				exitTopDp = 458;
		    else
		    	exitTopDp = 245;
		    
			left=(int)(scaledDensity*mLeft);
			top=(int)(scaledDensity*exitTopDp);
			exit_params.setMargins(left, top, 0, 0);
			dialog_container.addView(exit,exit_params);
			
			exit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Sends the whole task to the background instead of finishing. The resulting
					// onPause then finishes this popup.
					moveTaskToBack(true);
				}
			});
			exit.bringToFront();
	    }
	    
	    
	    
	    dlBtn = new ImageView(this);
	    Bitmap dlbtnbmp = GameFeatImageUtil.getAssetsImage(this, 
	    		isPortrait ? "gamefeat_popup_dl.png" : "gamefeat_popup_dl_land.png"
	    		);
	    
	    dlBtn.setImageBitmap(dlbtnbmp);
	    RelativeLayout.LayoutParams dlbtn_params 
			= new RelativeLayout.LayoutParams(dlWidth,dlHeight);
		left=(int)(scaledDensity*dlLeft);
		top=(int)(scaledDensity*dlTop);
		dlbtn_params.setMargins(left, top, 0, 0);
		dialog_container.addView(dlBtn,dlbtn_params);
		
		dlBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupAdClick();
			}
		});
		
	    // A controller of its own is created for this popup and given the parsed icon array. All
	    // four icon views register it through addLoader before drawIcon is called with
	    // getPopupIconArray().
	    myIconAdLoader = new GameFeatAppController();
		myIconAdLoader.init(this);
		myIconAdLoader.setIconArray(popupIconArray);
	    myIconAdLoader.setAutoRefresh(false);	    
				
		GameFeatIconView icon1 = new GameFeatIconView(this);
		icon1.setLabelPadding(0, 3, 0, 0);
		icon1.setFromPopup(true);
		icon1.addLoader(myIconAdLoader);
		RelativeLayout.LayoutParams icon1_params = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
		icon1_params.setMargins(icon1X, icon1Y, 0, 0);
		dialog_container.addView(icon1, icon1_params);
		
		GameFeatIconView icon2 = new GameFeatIconView(this);
		icon2.setLabelPadding(0, 3, 0, 0);
		icon2.setFromPopup(true);
		icon2.addLoader(myIconAdLoader);
		RelativeLayout.LayoutParams icon2_params = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
		icon2_params.setMargins(icon2X, icon2Y, 0, 0);
		dialog_container.addView(icon2, icon2_params);
		
		GameFeatIconView icon3 = new GameFeatIconView(this);
		icon3.setLabelPadding(0, 3, 0, 0);
		icon3.setFromPopup(true);
		icon3.addLoader(myIconAdLoader);
		RelativeLayout.LayoutParams icon3_params = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
		icon3_params.setMargins(icon3X, icon3Y, 0, 0);
		dialog_container.addView(icon3, icon3_params);
		
		GameFeatIconView icon4 = new GameFeatIconView(this);
		icon4.setLabelPadding(0, 3, 0, 0);
		icon4.setFromPopup(true);
		icon4.addLoader(myIconAdLoader);
		RelativeLayout.LayoutParams icon4_params = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
		icon4_params.setMargins(icon4X, icon4Y, 0, 0);
		dialog_container.addView(icon4, icon4_params);
		
		myIconAdLoader.drawIcon(myIconAdLoader.getPopupIconArray());
		
	    setContentView(container, new RelativeLayout.LayoutParams(
	    RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));

	    // Gives dialog_container its final centered size of bgWidth by bgHeight pixels and makes
	    // it visible.
	    resize();
	}
	
	
	
	@Override
	public void onResume(){
		super.onResume();
		
		WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
		// The set shares one interpolator, and its 200 ms duration is applied to both the 0.1 to 1
		// fade and the 0.2 to 1 scale. The pivot is half the display size in pixels; because the
		// container fills the screen, that is the screen center.
		AnimationSet set = new AnimationSet(true);
		AlphaAnimation alpha = new AlphaAnimation(0.1f, 1.0f);
		set.addAnimation(alpha);
		Display disp = wm.getDefaultDisplay();
		int dispWidth = disp.getWidth();
		int dispHeight = disp.getHeight();
		int px = dispWidth/2;
		int py = dispHeight/2;
		ScaleAnimation scale = new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f, px, py);
		set.addAnimation(scale);
		set.setDuration(200);
		container.setAnimation(set);
		
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Finishing on every pause means leaving the foreground, for example when popupAdClick
		// opens another app, always dismisses the popup and keeps no state.
		finish();
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}

	
	/**
	 * bgWidth and bgHeight are already pixels here, while the banner values are scaled at this
	 * point. The banner params set here are replaced by the ones onSuccess uses when it attaches
	 * the banner.
	 */
	private void resize(){
		int bWidth = (int) (scaledDensity*bannerWidth);
		int bHeight = (int) (scaledDensity*bannerHeight);
		int left=(int)(scaledDensity*bannerLeft);
		int top=(int)(scaledDensity*bannerTop);

		RelativeLayout.LayoutParams bnr_params 
			= new RelativeLayout.LayoutParams(bWidth,bHeight);
		bnr_params.setMargins(left, top, 0, 0);
		banner.setLayoutParams(bnr_params);
		
		RelativeLayout.LayoutParams dialog_params
		= new RelativeLayout.LayoutParams(bgWidth,bgHeight);
		dialog_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		dialog_container.setLayoutParams(dialog_params);
		
		dialog_container.setVisibility(View.VISIBLE);
	}

	/**
	 * With no redirect URL the popup just closes. An installed package is launched directly with
	 * no CPI recorded. Otherwise linkType must be set: "gfbrowser" and "gamefeat" both record a
	 * popup CPI and open the redirect URL, and any other value opens nothing.
	 */
	private void popupAdClick(){
		if(redirectUrl != null){
			if(myIconAdLoader.isExistAppli(mPackagename)){
				myIconAdLoader.startAppli(this, mPackagename);
			}else{
				if(linkType.compareTo("gfbrowser") == 0){
					myIconAdLoader.addCpi(mPackagename,mAdid,GameFeatAppController.AD_TYPE_POPUP);
					myIconAdLoader.startOtherAppli(this, redirectUrl);
				}else if(linkType.compareTo("gamefeat") == 0){
					myIconAdLoader.addCpi(mPackagename,mAdid,GameFeatAppController.AD_TYPE_POPUP);
					myIconAdLoader.startOtherAppli(this, redirectUrl);
				}
			}
		}
		finish();
	}
	
	/**
	 * Only onSuccess does any work. It attaches the banner at offset (5, 50) in portrait or (124,
	 * 8) in landscape. With density 1.5 in portrait the banner is 435x360 pixels at (7, 75).
	 */
	protected void loadPopupImage(String url){
		GameFeatAsyncRequestImage client = new GameFeatAsyncRequestImage(new GameFeatAsyncRequestImageListener()
		{

		@Override
		public void onFinish()
		{
			
		}

        @Override
        public void onError()
      {
      }

        @Override
        public void onSuccess(Bitmap bmp)
      {
        	banner.setImageBitmap(bmp);
		int bWidth = (int) (scaledDensity*bannerWidth);
		int bHeight = (int) (scaledDensity*bannerHeight);
		int top;
		int left;

        	if(isPortrait)
        		top = (int) (scaledDensity*50);
        	else
        		top = (int) (scaledDensity*8);
        	
        	if(isPortrait)
	    		left = (int) (scaledDensity*5);
	    	else
	    		left = (int) (scaledDensity*124);
        	
			RelativeLayout.LayoutParams bnr_params 
					= new RelativeLayout.LayoutParams(bWidth,bHeight);
			bnr_params.setMargins(left, top, 0, 0);
			dialog_container.addView(banner,bnr_params);
			
			// The banner is added after the close button, so the close button is brought back to
			// the top to stay clickable over it.
			close.bringToFront();
			
        }

		@Override
		public void onStart()
		{
			
		}
	});
		client.get(url);
	}
}
