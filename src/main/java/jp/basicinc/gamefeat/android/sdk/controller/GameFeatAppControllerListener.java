package jp.basicinc.gamefeat.android.sdk.controller;

import java.util.EventListener;

/**
 * 広告実行処理の非同期リスナークラスです.<br/>
 * 実行処理をイベント監視します.<br/>
 * 
 */
public interface GameFeatAppControllerListener extends EventListener {
	
	/**
	 * 実行処理の成功を通知します.<br/>
	 */
	public void onSuccess();
	
	/**
	 * 実行処理の開始を通知します.<br/>
	 */
	public void onStart();
	
	/**
	 * 実行処理の終了を通知します.<br/>
	 */
	public void onFinish();
	
	/**
	 * 実行処理の失敗を通知します.<br/>
	 */
	public void onError();
}
