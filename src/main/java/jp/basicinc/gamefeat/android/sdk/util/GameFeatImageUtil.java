package jp.basicinc.gamefeat.android.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

/**
 * 画像のユーティリティです.<br/>
 * 
 */
public class GameFeatImageUtil {

	/**
	 * assetsの画像を読み込みます.<br/>
	 * 
	 * @param context コンテキスト
	 * @param name ファイル名
	 * @return 画像（読み込めない場合はnull）
	 */
	public static Bitmap getAssetsImage(Context context, String name) {
		// Any failure, such as a missing asset, yields null instead of an exception. decodeStream
		// also returns null for data that is not an image.
		try {
			InputStream stream = context.getResources().getAssets().open(name);
			Bitmap bmp = BitmapFactory.decodeStream(stream);
			stream.close();
			return bmp;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * BitmapをDrawableに変換します.<br/>
	 * 
	 * @param context コンテキスト
	 * @param bmp 画像
	 * @return Drawable
	 */
	public static Drawable convertBitmapToDrawable(Context context, Bitmap bmp) {
		// Passing Resources lets the drawable scale to the screen density of this context.
		return new BitmapDrawable(context.getResources(), bmp);
	}
}
