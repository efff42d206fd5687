/*
 * Shows a full-screen translucent ad popup: a dimmed container holds a centered panel with a
 * background image, a close button, a download button, an asynchronously loaded banner and four
 * icon ad views, plus exit and cancel buttons in exit mode. Callers must call setParams before the
 * dialog is first shown, because onCreate reads those fields to choose portrait or landscape
 * sizes, asset names and icon positions. onCreate converts the dp sizes to pixels with the
 * screen's scaledDensity. Button taps report to the GameFeatPopupListener and dismiss the dialog,
 * and the download button goes through popupAdClick, which launches the advertised app or opens
 * its redirect URL.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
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
import jp.basicinc.gamefeat.android.sdk.view.listener.GameFeatPopupListener;

import org.json.JSONArray;

public class GameFeatPopupDialog extends Dialog {

	private GameFeatPopupListener mListener;
	private Activity mActivity;
	private ImageView bg;
	private ImageView close;
	private ImageView exit;
	private ImageView banner;
	private ImageView dlBtn;

	private GameFeatProgressDialog progress = null;
	private RelativeLayout container = null;
	private RelativeLayout dialog_container = null;

	private String redirectUrl = null;
	private String bannerUrl = null;
	private String linkType = null;
	private String mPackagename = null;
	private String mAdid = null;
	private String bannerImageUrl = null;
	private float scaledDensity;

	public static final String EXIT_MODE = "exit_mode";
	public static final String AD_ID = "ad_id";

	public static final String REDIRECT_URL = "redirect_url";
	public static final String BANNER_IMAGE = "banner_image";
	public static final String BANNER_IMAGE_URL = "";
	public static final String DISPLAY_MODE = "display_mode";
	public static final int DISPLAY_PORTRAIT = 0;
	public static final int DISPLAY_LANDSCAPE = 1;

	public static final String LINK_TYPE = "link_type";
	public static final String POPUP_ICON_ARRAY = "popup_icon_array";
	public static final String PACKAGE_NAME = "package_name";

	private GameFeatAppController myIconAdLoader;

	/**
	 * Defaults are portrait values in dp; onCreate overwrites some of them with landscape values
	 * and then converts most of them to pixels in place.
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

	private int iconWidth = 70;
	private int iconHeight = 70;
	private int iconLeft = 10;
	private int iconTop = 380;
	private int iconLeftStep = 70;
	private int iconTopStep = 0;

	/**
	 * Pixel positions of the four icon views, computed in onCreate from the dp layout and
	 * scaledDensity.
	 */
	private int icon1X = 0;
	private int icon2X = 0;
	private int icon3X = 0;
	private int icon4X = 0;
	private int icon1Y = 0;
	private int icon2Y = 0;
	private int icon3Y = 0;
	private int icon4Y = 0;

	private int displayMode;
	private boolean isPortrait = true;
	private Boolean exitMode = false;
	private JSONArray popupIconArray;

	public GameFeatPopupDialog(Activity activity, GameFeatPopupListener listener) {
		super(activity,android.R.style.Theme_Translucent_NoTitleBar);
		mActivity = activity;
		mListener = listener;
	}

	/**
	 * Stores the ad data that onCreate and popupAdClick read; exitMode becomes true for any
	 * non-null string whatever its content, and bannerUrl is the address fetched for the banner
	 * image.
	 */
	public void setParams(int displayMode, String redirectUrl, String linkType, String packageName, String adId, String bannerUrl, JSONArray popupIconArray, String exitMode) {
		this.displayMode = displayMode;
		this.redirectUrl = redirectUrl;
		this.linkType = linkType;
		this.mPackagename = packageName;
		this.mAdid = adId;
		this.bannerImageUrl = bannerUrl;
		this.exitMode = (exitMode != null);
		this.popupIconArray = popupIconArray;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// scaledDensity is the dp-to-pixel factor used by every size and margin below; at 2.0 a
		// 300 dp wide background becomes 600 px.
		scaledDensity = displayMetrics.scaledDensity;

		// Any positive displayMode selects the landscape layout, and zero or a negative value
		// keeps portrait.
		if (displayMode > 0) {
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
			iconHeight = 60;

			// Landscape icons form a 2x2 grid at x 4 and 59 dp, and exit mode raises both rows by
			// 35 dp; at density 2, icon1 sits at (8, 220) px instead of (8, 290).
			icon1X = (int) (4f * scaledDensity);
			icon1Y = exitMode ? (int) (110f * scaledDensity) : (int) (145f * scaledDensity);
			icon2X = (int) (59f * scaledDensity);
			icon2Y = exitMode ? (int) (110f * scaledDensity) : (int) (145f * scaledDensity);
			icon3X = (int) (4f * scaledDensity);
			icon3Y = exitMode ? (int) (175f * scaledDensity) : (int) (210f * scaledDensity);
			icon4X = (int) (59f * scaledDensity);
			icon4Y = exitMode ? (int) (175f * scaledDensity) : (int) (210f * scaledDensity);
		} else {
			// Portrait icons form one row: the step is converted first and each icon is offset by
			// whole steps, so at density 2 the step is 140, X runs 20, 160, 300, 440 and every Y
			// is 760 because iconTopStep is 0.
			iconLeftStep = (int) (iconLeftStep * scaledDensity);
			iconTopStep = (int) (iconTopStep * scaledDensity);
			icon1X = (int) (iconLeft * scaledDensity);
			icon1Y = (int) (iconTop * scaledDensity);
			icon2X = (int) (iconLeft * scaledDensity + (iconLeftStep * 1));
			icon2Y = (int) (iconTop * scaledDensity + (iconTopStep * 1));
			icon3X = (int) (iconLeft * scaledDensity + (iconLeftStep * 2));
			icon3Y = (int) (iconTop * scaledDensity + (iconTopStep * 2));
			icon4X = (int) (iconLeft * scaledDensity + (iconLeftStep * 3));
			icon4Y = (int) (iconTop * scaledDensity + (iconTopStep * 3));
		}

		// From here these fields hold pixels, while the banner and download-button geometry fields
		// stay in dp and are scaled where they are used.
		bgWidth = (int) (bgWidth * scaledDensity);
		bgHeight = (int) (bgHeight * scaledDensity);
		closeWidth = (int) (closeWidth * scaledDensity);
		closeHeight = (int) (closeHeight * scaledDensity);
		exitWidth = (int) (exitWidth * scaledDensity);
		exitHeight = (int) (exitHeight * scaledDensity);
		dlWidth = (int) (dlWidth * scaledDensity);
		dlHeight = (int) (dlHeight * scaledDensity);
		iconWidth = (int) (iconWidth * scaledDensity);
		iconHeight = (int) (iconHeight * scaledDensity);

		container = new RelativeLayout(mActivity);
		// Dims everything behind the panel with black at alpha 150 of 255.
		container.setBackgroundColor(Color.argb(150, 0, 0, 0));
		container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

		dialog_container = new RelativeLayout(mActivity);

		bg = new ImageView(mActivity);
		// Portrait uses one background in both modes, while landscape has a separate background
		// for exit mode.
		String bgBmpName = isPortrait ? "gamefeat_popup_bg.png" : exitMode ? "gamefeat_popup_bg_land_exit.png" : "gamefeat_popup_bg_land.png";
		Bitmap bgBmp = GameFeatImageUtil.getAssetsImage(mActivity, bgBmpName);
		bg.setImageBitmap(bgBmp);
		RelativeLayout.LayoutParams bg_params = new RelativeLayout.LayoutParams(bgWidth, bgHeight);
		// The background and the close button both align to the panel's right edge, so the close
		// button sits on the background's top-right corner.
		bg_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		dialog_container.addView(bg, bg_params);

		// Banner up here
		banner = new ImageView(mActivity);
		// The banner view is added to the panel only when the image request succeeds; if it fails,
		// the panel shows no banner.
		loadPopupImage(bannerImageUrl);
		// Temporary size taken from the bitmap; resize later replaces these params with the
		// background's scaled size.
		RelativeLayout.LayoutParams dialog_params = new RelativeLayout.LayoutParams(bgBmp.getWidth(), bgBmp.getHeight() + 200);
		dialog_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		container.addView(dialog_container, dialog_params);

		close = new ImageView(mActivity);
		Bitmap closebmp = GameFeatImageUtil.getAssetsImage(mActivity, isPortrait ? "gamefeat_popup_close.png" : "gamefeat_popup_close_land.png");
		close.setImageBitmap(closebmp);
		RelativeLayout.LayoutParams close_params = new RelativeLayout.LayoutParams(closeWidth, closeHeight);
		close_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		dialog_container.addView(close, close_params);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The listener is told before the dialog is dismissed, and the exit button below
				// does the reverse.
				mListener.onClickClosed();
				dismiss();
			}
		});

		if (exitMode) {
			exit = new ImageView(mActivity);
			Bitmap exitBmp = GameFeatImageUtil.getAssetsImage(mActivity, isPortrait ? "gamefeat_popup_exit.png" : "gamefeat_popup_exit_land.png");
			exit.setImageBitmap(exitBmp);
			RelativeLayout.LayoutParams exit_params = new RelativeLayout.LayoutParams(exitWidth, exitHeight);
			// Exit button margins in dp: (10, 458) in portrait and (5, 245) in landscape.
			int mLeft = isPortrait ? 10 : 5;
			int mTop = isPortrait ? 458 : 245;
			int left = (int) (mLeft * scaledDensity);
			int top = (int) (mTop * scaledDensity);
			exit_params.setMargins(left, top, 0, 0);
			dialog_container.addView(exit, exit_params);
			exit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
					mListener.onClickFinished();
				}
			});
			// bringToFront moves the exit button to the last child so it draws over the
			// background.
			exit.bringToFront();

			if (isPortrait) {
				// The cancel button appears only in portrait exit mode, has the same size as exit,
				// sits at 180 dp left on the same row, and acts like the close button.
				ImageView cancelBtn = new ImageView(mActivity);
				Bitmap cancelBmp = GameFeatImageUtil.getAssetsImage(mActivity, "gamefeat_popup_cancel.png");
				cancelBtn.setImageBitmap(cancelBmp);
				RelativeLayout.LayoutParams cancel_params = new RelativeLayout.LayoutParams(exitWidth, exitHeight);
				int mLeft2 = 180;
				int mTop2 = 458;
				left = (int) (mLeft2 * scaledDensity);
				top = (int) (mTop2 * scaledDensity);
				cancel_params.setMargins(left, top, 0, 0);
				dialog_container.addView(cancelBtn, cancel_params);
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mListener.onClickClosed();
						dismiss();
					}
				});
			}
			// Raised again so the exit button stays the last child after the cancel button is
			// added.
			exit.bringToFront();
		}

		dlBtn = new ImageView(mActivity);
		Bitmap dlbtnbmp = GameFeatImageUtil.getAssetsImage(mActivity, isPortrait ? "gamefeat_popup_dl.png" : "gamefeat_popup_dl_land.png");
		dlBtn.setImageBitmap(dlbtnbmp);
		RelativeLayout.LayoutParams dlbtn_params = new RelativeLayout.LayoutParams(dlWidth, dlHeight);
		// dlLeft and dlTop are still in dp at this point and are converted here.
		int left = (int) (dlLeft * scaledDensity);
		int top = (int) (dlTop * scaledDensity);
		dlbtn_params.setMargins(left, top, 0, 0);
		dialog_container.addView(dlBtn, dlbtn_params);
		dlBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popupAdClick();
			}
		});

		// One loader per dialog, given the icon array from setParams with auto-refresh off, is
		// shared by all four icon views.
		myIconAdLoader = new GameFeatAppController();
		myIconAdLoader.init(mActivity);
		myIconAdLoader.setIconArray(popupIconArray);
		myIconAdLoader.setAutoRefresh(false);

		GameFeatIconView icon1 = new GameFeatIconView(mActivity);
		icon1.setLabelPadding(0, 3, 0, 0);
		icon1.setFromPopup(true);
		icon1.addLoader(myIconAdLoader);
		RelativeLayout.LayoutParams icon1_params = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
		icon1_params.setMargins(icon1X, icon1Y, 0, 0);
		dialog_container.addView(icon1, icon1_params);

		GameFeatIconView icon2 = new GameFeatIconView(mActivity);
		icon2.setLabelPadding(0, 3, 0, 0);
		icon2.setFromPopup(true);
		icon2.addLoader(myIconAdLoader);
		RelativeLayout.LayoutParams icon2_params = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
		icon2_params.setMargins(icon2X, icon2Y, 0, 0);
		dialog_container.addView(icon2, icon2_params);

		GameFeatIconView icon3 = new GameFeatIconView(mActivity);
		icon3.setLabelPadding(0, 3, 0, 0);
		icon3.setFromPopup(true);
		icon3.addLoader(myIconAdLoader);
		RelativeLayout.LayoutParams icon3_params = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
		icon3_params.setMargins(icon3X, icon3Y, 0, 0);
		dialog_container.addView(icon3, icon3_params);

		GameFeatIconView icon4 = new GameFeatIconView(mActivity);
		icon4.setLabelPadding(0, 3, 0, 0);
		icon4.setFromPopup(true);
		icon4.addLoader(myIconAdLoader);
		RelativeLayout.LayoutParams icon4_params = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
		icon4_params.setMargins(icon4X, icon4Y, 0, 0);
		dialog_container.addView(icon4, icon4_params);

		// drawIcon runs only after all four views have been registered with the loader through
		// addLoader.
		myIconAdLoader.drawIcon(myIconAdLoader.getPopupIconArray());

		/* Resize */
		setContentView(container, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		// resize replaces the panel's temporary params with the background's pixel size, centers
		// it and makes it visible.
		resize();

		WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
		// The panel fades from 0.1 to full opacity and scales from 20% to full size over 200 ms,
		// with one interpolator shared by both.
		AnimationSet set = new AnimationSet(true);
		AlphaAnimation alpha = new AlphaAnimation(0.1f, 1.0f);
		set.addAnimation(alpha);

		Display disp = wm.getDefaultDisplay();
		int dispWidth = disp.getWidth();
		int dispHeight = disp.getHeight();
		// The pivot is half the display size in pixels, e.g. (540, 960) on a 1080x1920 display,
		// measured from the full-screen container's corner, so the panel grows out of the screen
		// center.
		int px = dispWidth / 2;
		int py = dispHeight / 2;
		ScaleAnimation scale2 = new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f, px, py);
		set.addAnimation(scale2);
		set.setDuration(200);

		container.setAnimation(set);
		// Reported once the layout is built and the entry animation is attached.
		mListener.onViewSuccess();
	}

	/**
	 * Converts the banner geometry to pixels and applies it to the banner, then gives the panel
	 * the background's pixel size centered in the container; when the image loads, onSuccess adds
	 * the banner with its own params, which replace the ones set here.
	 */
	private void resize() {
		int bWidth = (int) (bannerWidth * scaledDensity);
		int bHeight = (int) (bannerHeight * scaledDensity);
		int left = (int) (bannerLeft * scaledDensity);
		int top = (int) (bannerTop * scaledDensity);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bWidth, bHeight);
		params.setMargins(left, top, 0, 0);
		banner.setLayoutParams(params);

		RelativeLayout.LayoutParams dialog_params = new RelativeLayout.LayoutParams(bgWidth, bgHeight);
		dialog_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		dialog_container.setLayoutParams(dialog_params);

		dialog_container.setVisibility(View.VISIBLE);
	}

	/**
	 * A tap opens something only when redirectUrl is set: an installed app is launched by package
	 * name; otherwise the "gfbrowser" and "gamefeat" link types both record a popup CPI for the
	 * package and ad id and then open redirectUrl, and any other type opens nothing. The dialog is
	 * dismissed in every case.
	 */
	private void popupAdClick() {
		if (redirectUrl != null) {
			if (myIconAdLoader.isExistAppli(mPackagename)) {
				myIconAdLoader.startAppli(mActivity, mPackagename);
			} else {
				if (linkType.compareTo("gfbrowser") == 0) {
					//    CPIあり
					myIconAdLoader.addCpi(mPackagename, mAdid, GameFeatAppController.AD_TYPE_POPUP);
					myIconAdLoader.startOtherAppli(mActivity, redirectUrl);
				} else if (linkType.compareTo("gamefeat") == 0) {
					//    CPI あり
					myIconAdLoader.addCpi(mPackagename, mAdid, GameFeatAppController.AD_TYPE_POPUP);
					myIconAdLoader.startOtherAppli(mActivity, redirectUrl);
				}
			}
		}
		dismiss();
	}

	/**
	 * Starts the image fetch for the banner; only onSuccess acts, adding the banner at (5, 50) dp
	 * in portrait or (124, 8) dp in landscape, while error, start and finish do nothing.
	 */
	protected void loadPopupImage(final String url) {
		GameFeatAsyncRequestImage client = new GameFeatAsyncRequestImage(new GameFeatAsyncRequestImageListener() {

			@Override
			public void onSuccess(Bitmap bmp) {
				banner.setImageBitmap(bmp);
				int bWidth = (int) (bannerWidth * scaledDensity);
				int bHeight = (int) (bannerHeight * scaledDensity);
				int top = (isPortrait ? (int) (50f * scaledDensity) : (int) (8f * scaledDensity));
				int left = (isPortrait ? (int) (5f * scaledDensity) : (int) (124f * scaledDensity));

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bWidth, bHeight);
				params.setMargins(left, top, 0, 0);
				dialog_container.addView(banner, params);
				// Keeps the close button drawn above the banner that was just added.
				close.bringToFront();
			}
			
			@Override
			public void onError() {}

			@Override
			public void onStart() {}

			@Override
			public void onFinish() {}

		});
		client.get(url);
	}
}
