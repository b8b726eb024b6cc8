package com.torbenix.ejoysdk;

/**
 * Runs a Lua callback on the thread that owns the Lua state.
 */
public interface LuaCallbackHandler {
	/**
	 * The runnable must run on the thread that owns the Lua state, whatever thread calls post.
	 */
	void post(Runnable runnable);
}
