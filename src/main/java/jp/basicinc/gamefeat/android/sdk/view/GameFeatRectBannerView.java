/*
 * Shows a rectangular ad banner: init first displays a bundled placeholder image from the assets.
 * It then asks the controller from getIncetance for the live banner and swaps that image in when
 * the request succeeds.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAsyncRequestImageListener;

public class GameFeatRectBannerView extends ImageView{

	private Context mContext;

	public GameFeatRectBannerView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public GameFeatRectBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public void init() {
		try {
			InputStream stream;
			stream = getResources().getAssets().open("gamefeat_rect_banner.png");
			Bitmap bmp = BitmapFactory.decodeStream(stream);
			stream.close();
			setImageBitmap(bmp);
			// Even an empty click listener makes the view clickable.
			setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {}
			});
		} catch (IOException e) {}

		GameFeatAppController appController = GameFeatAppController.getIncetance(mContext);
		// Only onSuccess acts, replacing the placeholder; on error the placeholder stays.
		appController.getRectBanner(new GameFeatAsyncRequestImageListener() {

			@Override
			public void onSuccess(Bitmap bmp) {
				setImageBitmap(bmp);
			}

			@Override
			public void onStart() {
				
			}

			@Override
			public void onFinish() {
				
			}

			@Override
			public void onError() {
				
			}
		}
		);
	}
}
