/*
 * Runs SDK callbacks on the UI thread by posting them to the activity's GL view, and drops them
 * once the view is gone.
 */
package com.torbenix.lr;

import com.torbenix.ejoysdk.LuaCallbackHandler;

public class LuaCallback implements LuaCallbackHandler {

	@Override
	public void post(Runnable runnable) {
		
		LRMainActivity cxt = LRMainActivity.getInstance();
		if (cxt.mView != null) {			
			cxt.mView.post(runnable);
		}
		
	}

}
