/*
 * Base class for click listeners that keep the Context passed at construction; subclasses
 * implement onClick and read the Context through getContext.
 */
package jp.basicinc.gamefeat.android.sdk.view.listener;

import android.content.Context;
import android.view.View;

/**
 * コンテキストを保持するクリックリスナーです.<br/>
 * 
 */
public abstract class GameFeatOnClickListener implements View.OnClickListener {

	private Context context;

	public GameFeatOnClickListener(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
