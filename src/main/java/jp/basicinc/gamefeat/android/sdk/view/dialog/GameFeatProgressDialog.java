/*
 * Loading dialog with no title bar and a transparent window, whose content is a frame holding a
 * background image read from the app assets with a large indeterminate spinner centered over it.
 */
package jp.basicinc.gamefeat.android.sdk.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import jp.basicinc.gamefeat.android.sdk.util.GameFeatImageUtil;

/**
 * ロード中ダイアログ
 */
public class GameFeatProgressDialog extends Dialog {
    public GameFeatProgressDialog(Context context) {
        super(context);
    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must run before setContentView below, because a window feature can no longer be
        // requested once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout frameLayout = new FrameLayout(getContext());

            /*背景*/
        ImageView loading_bg = new ImageView(getContext());
        Bitmap loading_bg_bitmap = GameFeatImageUtil.getAssetsImage(getContext(), "gamefeat_bg_loading.png");
        loading_bg.setImageDrawable(GameFeatImageUtil.convertBitmapToDrawable(getContext(), loading_bg_bitmap));
        frameLayout.addView(loading_bg, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

            /*ぐるぐる*/
        ProgressBar pb = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        // Index 1 places the spinner after the background image in the frame, so it is drawn on
        // top of it.
        frameLayout.addView(pb, 1, layoutParams);

        setContentView(frameLayout);
        // Clears the default dialog window background so only the image and the spinner are
        // visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
}
