package com.alretix.msdk;

/**
 * Wraps a native number, or a constant, of an <code>INativeEnum</code> so that it can be turned
 * back into the constant
 *
 */
public class EnumProxy<T extends Enum<T> & INativeEnum>
{
	private int mNativeValue;
	private Class<T> mEnumClass;
	
	public EnumProxy(int val, Class<T> enumClass)
	{
		mNativeValue = val;
		mEnumClass = enumClass;
	}
	
	public EnumProxy(T val, Class<T> enumClass)
	{
		this(val.getNative(), enumClass);
	}
	
	/**
	 * @return the constant whose native number is the wrapped value, or null when none has it
	 */
	public T getSingle()
	{
		// Equality only: an OR of several flags of a maskable enum, such as 2 | 8 = 10, matches no
		// constant and gives null.
		for (T constant : mEnumClass.getEnumConstants())
		{
			if (constant.getNative() == mNativeValue)
			{
				return constant;
			}
		}
		return null;
	}
}
