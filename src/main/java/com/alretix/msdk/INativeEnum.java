package com.alretix.msdk;

/**
 * An enum whose constants carry the number that native code uses for them
 *
 */
public interface INativeEnum
{
	/**
	 * The number that native code uses for this constant.
	 */
	public int getNative();
	
	/**
	 * True when the constants are bit flags that can be combined with OR.
	 */
	public Boolean isMaskable();
}
