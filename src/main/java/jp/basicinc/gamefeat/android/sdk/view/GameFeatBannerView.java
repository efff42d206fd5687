/*
 * Image view that shows a bundled default banner at once, then asks the shared controller for a
 * banner and swaps it in on success. If the asset cannot be read, the view stays blank until the
 * download arrives. A failed download leaves whatever image is already shown.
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

public class GameFeatBannerView extends ImageView {
	private Context mContext;
	public GameFeatBannerView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	public GameFeatBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public void init() {
		//バナーデフォルトをセット
		try {
			InputStream stream = getResources().getAssets().open("gamefeat_banner.png");
			Bitmap bmp = BitmapFactory.decodeStream(stream);
			stream.close();
			setImageBitmap(bmp);
			// Setting a listener makes the view clickable, but the taps do nothing. This line is
			// skipped if opening or reading the asset throws.
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		} catch (IOException e) {
		}
		
		//バナーロード
		final GameFeatAppController appController = GameFeatAppController.getIncetance(mContext);
		// The banner is fetched through the shared instance, and onSuccess replaces the default
		// image.
		appController.getBanner(new GameFeatAsyncRequestImageListener() {
          
          @Override
          public void onSuccess(Bitmap bmp) {
            setImageBitmap(bmp);
          }
          
          @Override
          public void onError() {
          }
          
          @Override
          public void onFinish() {}
          
          @Override
          public void onStart() {}
		});
    }
}
