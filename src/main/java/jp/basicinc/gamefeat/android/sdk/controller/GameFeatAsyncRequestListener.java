package jp.basicinc.gamefeat.android.sdk.controller;

import java.util.EventListener;

/**
 * GameFeatリクエストリスナーです.<br/>
 * 
 */
public interface GameFeatAsyncRequestListener extends EventListener {

	/**
	 * 非同期処理直前を受け取ります.<p/>
	 */
	public void onStart();
	
	/**
	 * 非同期処理の成功を受け取ります.<p/>
	 * 
	 * @param result 受信コンテンツ
	 */
	public void onSuccess(String result);
	
	/**
	 * 非同期処理の失敗を受け取ります.<p/>
	 */
	public void onError();
	
	/**
	 * 非同期処理の完了を受け取ります.<p/>
	 */
	public void onFinish();
}
