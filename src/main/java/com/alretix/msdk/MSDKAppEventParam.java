package com.alretix.msdk;

//@formatter:off
/**
 * Describes parameters that can be attached to Alretix generated app events
 *
 */
public enum MSDKAppEventParam implements INativeEnum
{
	/**
	 * Associates a level with an event. Data type should be a <code>Number</code>
	 */
	LEVEL(0),
	/**
	 * Associates a success condition with the given event. Data type should be a <code>Number</code>(1=success, 0=not success)
	 */
	SUCCESS(1),
	/**
	 * Associates an ID for the content being logged with an app event. Data type should be a <code>String</code>
	 */
	CONTENT_ID(2),
	/**
	 * Identifies the number of items related to the app event. Data type should be a <code>Number</code>
	 */
	NUM_ITEMS(3),
	/**
	 *  Associates content type with an event. Data type should be a <code>String</code>
	 */
	CONTENT_TYPE(4),
	/**
	 * Associates a currency value with an event. Data type should be an <code>Number</code>. For current mask the value is assumed to be US Dollars.
	 */
	CURRENCY(5),
	/**
	 * Attaches an optional descriptive string to an event. Data type should be an <code>String</code>
	 */
	DESCRIPTION(6),
	/**
	 * Defines the name of the event when <code>MSDKAppEvent.CUSTOM</code> is used. Data type should be a <code>String</code>
	 */
	CUSTOM_EVENT(7),
	/**
	 * MAX equals the number of real params (eight, 0 to 7); it is a bound, not a param to attach.
	 */
	MAX(8);
	//@formatter:on
	
	private int	mNativeMSDKAppEventParam;
	
	MSDKAppEventParam(int appEventParam) {
		// The number set here is what native code receives from getNative, so changing it changes
		// what native code sees.
		mNativeMSDKAppEventParam = appEventParam;
	}
	
	public String toNativeString()
	{
		// Goes through a native method, so it fails if the native library is not loaded.
		return toNativeStringNative(mNativeMSDKAppEventParam);
	}
	
	@Override
	public int getNative()
	{
		return mNativeMSDKAppEventParam;
	}
	
	private native String toNativeStringNative(int value);
	
	@Override
	public Boolean isMaskable()
	{
		// Params cannot be OR-ed together as a mask.
		return false;
	}

	public static EnumProxy<MSDKAppEventParam> getProxy(int val)
	{
		// Builds a proxy from a raw number, which may fall outside 0 to 8.
		return new EnumProxy<MSDKAppEventParam>(val, MSDKAppEventParam.class);
	}
	
	public static EnumProxy<MSDKAppEventParam> getProxy(MSDKAppEventParam val)
	{
		// Builds a proxy from a constant; same result as the int overload with that constant's
		// number.
		return new EnumProxy<MSDKAppEventParam>(val, MSDKAppEventParam.class);
	}
}
