/*
 * Icon ad cell: a vertical layout with an image above a one-line bold label. addLoader must be
 * called before loadIconView, which uses the controller it stores. loadIconView records the ad's
 * link data, downloads the image, and crops it into a rounded bitmap sized from the view's current
 * dimensions. A failed download clears the cell through unsetView. A tap launches the app if it is
 * installed; otherwise it records an install and opens the redirect link.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAsyncRequestImageListener;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatIconAdHandler;

public class GameFeatIconView extends LinearLayout implements GameFeatIconAdHandler {
	private ImageView mIcon;
	private TextView mAppname;
	private Context mContext;
	/**
	 * Link data set by loadIconView. While redirectUrl is null, taps do nothing.
	 */
	private String redirectUrl, linkType, mPackagename, mAdid;
	private Bitmap iconBmp = null;
	private GameFeatAppController mAdLoader;
	private Boolean fromPopup = false;

	// デフォルトテキストサイズ指定
	private int appNameTextSize = 10;

	public GameFeatIconView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public GameFeatIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public void init() {
		mIcon = new ImageView(mContext);
		mAppname = new TextView(mContext);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (redirectUrl != null) {
					// A popup icon's link gets "&from_popup=1"; the stored URL stays as loaded.
					String url = fromPopup ? redirectUrl + "&from_popup=1" : redirectUrl;
					GameFeatAppController appController = GameFeatAppController.getIncetance(mContext);
					// インストールチェック
					if (appController.isExistAppli(mPackagename)) {
						appController.startAppli(mContext, mPackagename);
					} else if (linkType.compareTo("gfbrowser") == 0) {
						appController.addCpi(mPackagename, mAdid, GameFeatAppController.AD_TYPE_ICON);
						appController.startOtherAppli(mContext, url);
					} else if (linkType.compareTo("gamefeat") == 0) {
						appController.addCpi(mPackagename, mAdid, GameFeatAppController.AD_TYPE_ICON);
						appController.startOtherAppli(mContext, url);
					}
				} 
			}
		});
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		setLayoutParams(params);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		addView(mIcon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mAppname.setLines(1);
		// The size is in dip, so the 10 default scales with screen density.
		mAppname.setTextSize(TypedValue.COMPLEX_UNIT_DIP, appNameTextSize);
		mAppname.setShadowLayer(2, 0, 1, Color.BLACK);
		mAppname.setTypeface(null, Typeface.BOLD);
		mAppname.setGravity(Gravity.CENTER);
		mAppname.setPadding(0, 0, 0, 0);
		addView(mAppname, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

	public void unsetView(){
		redirectUrl = null;
		linkType = null;
		mPackagename = null;
		mAdid = null;
		// The drawable is cleared before the bitmap is recycled, so the ImageView is not left
		// drawing a recycled bitmap.
		if (iconBmp != null) {
			mIcon.setImageDrawable(null);
			iconBmp.recycle();
		}
		mAppname.setText("");
    }

	public void loadIconView(String url, String a_redirectUrl, String a_linkType, final String appname, String packagename, String adid) {
		redirectUrl = a_redirectUrl;
		linkType = a_linkType;
		mPackagename = packagename;
		mAdid = adid;
		mAdLoader.getBanner(new GameFeatAsyncRequestImageListener() {
			@Override
			public void onSuccess(Bitmap bmp) {
		        // The size is read when the download finishes. If the view has not been laid out
		        // yet, both values are 0; clip_radius then returns null and the icon shows
		        // nothing.
		        int height = getHeight();
		        int width = getWidth();
		        
		        // The previous icon bitmap is recycled before a new one replaces it.
		        if (iconBmp != null){
		        	mIcon.setImageDrawable(null);
		        	iconBmp.recycle();
		        }
		    	
		        
		        // The icon is 80% of the view and corner radii are 10%; e.g. 100x120 view gives
		        // clip_radius(bmp, 80, 96, 10, 12).
		        iconBmp = clip_radius(bmp,  (int)(width*0.8), (int)(height*0.8), width/10, height/10);
		        
				mIcon.setImageBitmap(iconBmp);
				mAppname.setTextColor(mAdLoader.getIconTextColor());
				mAppname.setText(appname);
			}
			@Override
			public void onStart() {}
			@Override
			public void onFinish() {}
			@Override
			public void onError() {
				unsetView();
			}
		}, url);
    }
	
	/**
	 * Scales src to out_w by out_h and masks it to a rounded rectangle. It first draws an opaque
	 * white rounded rectangle, then draws the bitmap with SRC_IN, so the bitmap shows only inside
	 * that shape and the corners stay transparent. Any exception is caught and dst is returned as
	 * it stands, which is null if createBitmap failed.
	 */
	public static Bitmap clip_radius(Bitmap src, int out_w, int out_h, float radius_x, float radius_y) {
		 
	    Rect rect_in = new Rect(0, 0, src.getWidth(), src.getHeight());
	    RectF rect_out = new RectF(0, 0, out_w, out_h);
	 
	    Bitmap dst = null;
	    try
	    {
	      dst = Bitmap.createBitmap(out_w, out_h, Bitmap.Config.ARGB_8888);
	      Canvas c = new Canvas(dst);
	      Paint paint = new Paint();
	      paint.setAntiAlias(true);
	      paint.setFilterBitmap(true);
	 
	      c.drawARGB(0, 0, 0, 0);
	      paint.setColor(Color.WHITE);
	      c.drawRoundRect(rect_out, radius_x, radius_y, paint);
	 
	      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	      c.drawBitmap(src, rect_in, rect_out, paint);
	   }
	 catch(Exception e){
	 }
	  return dst;
	}
	
	public void addLoader(GameFeatAppController adLoarder) {
		mAdLoader = adLoarder;
		// The link goes both ways: the controller is also given this view.
		adLoarder.setIconView(this);
	}
	
	public void setLabelPadding(int left, int top, int right, int bottom) {
		mAppname.setPadding(left, top, right, bottom);
	}
	
	public void setFromPopup(Boolean flag){
		// The flag is read at tap time, so it can be set before or after loadIconView.
		fromPopup = flag;
	}
}
