package com.alretix.msdk;

//@formatter:off
/**
 * Describes generic event names that Alretix apps can log
 *
 */
public enum MSDKAppEvent implements INativeEnum
{
	/**
	 * Corresponds to an in game level or checkpoint and can be distinguished with an <code>MSDKAppEventParam.LEVEL</code> param.
	 */
	ACHIEVED_LEVEL(0),
	/**
	 * Denotes that the player completed the tutorial
	 */
	COMPLETED_TUTORIAL(1),
	/**
	 * Indicates that an IAP was completed. Should also be sent with applicable <code>MSDKAppEventParam</code>s
	 */
	PURCHASED(2),
	/**
	 * Denotes that an Achievement was unlocked
	 */
	UNLOCKED_ACHIEVEMENT(3),
	/**
	 * Any non-standard event. Should be accompanied with an <code>MSDKAppEventParam.CUSTOM_EVENT</code> param to describe the event.
	 */
	CUSTOM(4),
	/**
	 * MAX equals the number of real events, so it can act as a count or an upper bound; it is not
	 * an event to log.
	 */
	MAX(5);
	
	//@formatter:on
	
	private int mNativeMSDKAppEvent;
	
	MSDKAppEvent(int appEvent)
	{
		// Each constant stores its own number, so reordering the constants does not change what
		// goes to native code.
		mNativeMSDKAppEvent = appEvent;
	}
	
	public String toNativeString()
	{
		// The string comes from native code, so the matching native library must be loaded before
		// this is called.
		return toNativeStringNative(mNativeMSDKAppEvent);
	}
	
	@Override
	public int getNative()
	{
		return mNativeMSDKAppEvent;
	}
	
	private native String toNativeStringNative(int value);
	
	@Override
	public Boolean isMaskable()
	{
		// Events are plain values and cannot be combined as bit flags.
		return false;
	}
	
	public static EnumProxy<MSDKAppEvent> getProxy(int val)
	{
		// The int overload wraps a raw number that may not match any constant.
		return new EnumProxy<MSDKAppEvent>(val, MSDKAppEvent.class);
	}

	public static EnumProxy<MSDKAppEvent> getProxy(MSDKAppEvent val)
	{
		return new EnumProxy<MSDKAppEvent>(val, MSDKAppEvent.class);
	}
}
