/*
 * Waits off the UI thread until the given controller reports its ads task finished, polling once
 * per second, then reports the outcome to the listener on the UI thread. The listener gets onStart
 * before the wait, then either onError (timeout, interruption or any exception) or
 * onSuccess(null), followed in both cases by onFinish.
 */
package jp.basicinc.gamefeat.android.sdk.task;

import android.os.AsyncTask;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAsyncRequestListener;

public class GameFeatAsyncAdsTaskCheckTask extends AsyncTask<GameFeatAppController, Void, Void>{
	
	private GameFeatAsyncRequestListener mListener;
	private GameFeatAppController appController;
	private static long TIME_OUT = 10 * 1000l;
	private boolean isError = false;
	
	public GameFeatAsyncAdsTaskCheckTask(GameFeatAsyncRequestListener listener){
		mListener = listener;
	}
	
	@Override
	protected Void doInBackground(GameFeatAppController... params) {
		
		try {
			// A missing or null controller throws inside the try, so it is reported as an error
			// instead of crashing the task.
			appController = params[0];
			
			final long start = System.currentTimeMillis();

			while(!appController.isAdsTaskFinished()){
				long end = System.currentTimeMillis();
				// Checked only after the controller is polled, so with one-second sleeps the wait
				// can last about eleven seconds before the elapsed time exceeds 10,000 ms.
				if( (end - start) > TIME_OUT){
					// TIME_OUT
					isError = true;
					break;
				}
			 	try {
			 		Thread.sleep(1000);
			 	} catch (InterruptedException e) {
			 		isError = true;
			 		break;
			 	}
			}
		} catch (Exception e) {
			e.printStackTrace();
			isError = true;
		}
		
		return null;
	}
	
	@Override
	protected void onPreExecute() {
		mListener.onStart();
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if (isError) {
			mListener.onError();
		} else {
			mListener.onSuccess(null);
		}
		mListener.onFinish();
	}

}
