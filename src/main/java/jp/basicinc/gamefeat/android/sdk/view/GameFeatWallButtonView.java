/*
 * Wraps an ImageView that, when tapped, calls the controller's show with the button id set through
 * setBtnId. Both constructors build the same child view and listener. The class sets no image, so
 * callers supply one through getImageView.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;

public class GameFeatWallButtonView extends LinearLayout {
	private Context mContext = null;
	private ImageView mImageView;
	private GameFeatAppController gfController;
	private String mBtnId;	//button id
	private String mBtnURL;	//button url

	public GameFeatWallButtonView(Context context) {
		super(context);
		mContext = context;
		gfController = GameFeatAppController.getIncetance(mContext);
		mImageView = new ImageView(mContext);
		mImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The id is read at tap time, so setBtnId may be called after construction; if it
				// never is, null is passed.
				gfController.show(mContext, getBtnId());
			}
		});
		
		addView(mImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
	
	public GameFeatWallButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		gfController = GameFeatAppController.getIncetance(mContext);
		mImageView = new ImageView(mContext);
		mImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gfController.show(mContext, getBtnId());
			}
		});
		
		addView(mImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public ImageView getImageView() {
		return mImageView;
	}
	
	public void setBtnId(String btnId) {
		mBtnId = btnId;
	}
	
	public String getBtnId() {
		return mBtnId;
	}
	
	/**
	 * The URL is only stored here and returned by getBtnURL; nothing in this class reads it.
	 */
	public void setBtnURL(String btnURL) {
		mBtnURL = btnURL;
	}
	
	public String getBtnURL() {
		return mBtnURL;
	}
}
