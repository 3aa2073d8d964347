package com.alretix.msdk;

//@formatter:off
/**
 * Describes the state of the player's social session as bit flags: one for login and one for
 * authorization, combined with OR
 *
 */
public enum MSDKSessionState implements INativeEnum
{
	/**
	 * The player is not logged in.
	 */
	NOT_LOGGED_IN(1 << 0),
	/**
	 * The player is logged in with a session that the device keeps.
	 */
	LOGGED_IN_LOCAL_CACHED(1 << 1),
	/**
	 * The player has not authorized the app.
	 */
	APP_NOT_AUTHORIZED(1 << 2),
	/**
	 * The player has authorized the app.
	 */
	APP_AUTHORIZED(1 << 3);
	
	//@formatter:on
	
	private int mNativeMSDKSessionState;
	
	/**
	 * Each value is its own power of two, so a state reads as an OR, e.g. LOGGED_IN_LOCAL_CACHED |
	 * APP_AUTHORIZED = 2 | 8 = 10.
	 */
	MSDKSessionState(int sessionState)
	{
		mNativeMSDKSessionState = sessionState;
	}
	
	@Override
	public int getNative()
	{
		return mNativeMSDKSessionState;
	}
	
	@Override
	public Boolean isMaskable()
	{
		// Each state is its own bit, so states can be OR-ed together.
		return true;
	}
}
