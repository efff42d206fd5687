package jp.basicinc.gamefeat.android.sdk.controller;

import android.graphics.Bitmap;

import java.util.EventListener;

/**
 * GameFeatリクエストの画像ダウンロードリスナーです.<br/>
 * 
 */
public interface GameFeatAsyncRequestImageListener extends EventListener {

	/**
	 * 非同期処理直前を受け取ります.<p/>
	 */
	public void onStart();
	
	/**
	 * 非同期処理の成功を受け取ります.<p/>
	 * 
	 * @param png 受信した画像
	 */
	public void onSuccess(Bitmap png);
	
	/**
	 * 非同期処理の失敗を受け取ります.<p/>
	 */
	public void onError();
	
	/**
	 * 非同期処理の完了を受け取ります.<p/>
	 */
	public void onFinish();
}
