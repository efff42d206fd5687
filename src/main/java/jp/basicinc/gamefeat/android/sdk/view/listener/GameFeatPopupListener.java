package jp.basicinc.gamefeat.android.sdk.view.listener;

import java.util.EventListener;

/**
 * ポップアップ広告のイベントリスナーです.<br/>
 * 
 */
public interface GameFeatPopupListener extends EventListener {

	/**
	 * ポップアップの表示を受け取ります.<p/>
	 */
	public void onViewSuccess();

	/**
	 * ポップアップを表示できなかったことを受け取ります.<p/>
	 */
	public void onViewError();

	/**
	 * 終了ボタンの押下を受け取ります.<p/>
	 */
	public void onClickFinished();

	/**
	 * 閉じるボタンの押下を受け取ります.<p/>
	 */
	public void onClickClosed();
}
