package com.alretix.msdk;

//@formatter:off
/**
 * Describes the result of an Alretix SDK operation, as native code receives it
 *
 */
public enum MSDKStatus implements INativeEnum
{
	/**
	 * The operation succeeded, or was started and reports its result later.
	 */
	SUCCESS(0),
	/**
	 * Part of the operation succeeded, for example only some of the asked permissions were granted.
	 */
	PARTIAL_SUCCESS(1),
	/**
	 * The operation failed.
	 */
	GENERIC_ERROR(2),
	/**
	 * An argument, or something needed to run the operation, is missing or wrong.
	 */
	INVALID_ARGUMENT(3),
	/**
	 * The operation cannot run in the current state, for example without an open session.
	 */
	INVALID_STATE(4),
	/**
	 * Something went wrong inside the SDK.
	 */
	INTERNAL_ERROR(5),
	/**
	 * The network could not be reached.
	 */
	NETWORK_ERROR(6),
	/**
	 * The same operation is already running.
	 */
	OPERATION_IN_PROGRESS(7),
	/**
	 * The operation is not available on this device.
	 */
	OPERATION_NOT_SUPPORTED(8),
	/**
	 * The user cancelled the operation.
	 */
	USER_CANCELED(9);
	
	//@formatter:on
	
	private int mNativeMSDKStatus;
	
	/**
	 * Native code receives this number, not the ordinal, so constants may move but numbers must
	 * not change; callers expect SUCCESS to be 0. Keep each number unique, since
	 * EnumProxy.getSingle returns the first match.
	 */
	MSDKStatus(int status)
	{
		mNativeMSDKStatus = status;
	}
	
	@Override
	public int getNative()
	{
		return mNativeMSDKStatus;
	}
	
	@Override
	public Boolean isMaskable()
	{
		// A status is one value, never a combination.
		return false;
	}
}
