package com.dormeren.common.android.tools;

import java.util.Arrays;

public final class TextUtils
{

	private TextUtils()
	{
	}

	/**
	 * Create a string with first capital letter
	 * 
	 * @param source
	 * @return the string with first capital letter
	 */
	public static String capitalizeFirstLetter(final String source)
	{
		// Null and empty strings are returned unchanged.
		if ((source != null) && (source.length() > 0))
		{
			return new StringBuilder().append(Character.toUpperCase(source.charAt(0)))
					.append(source
							.substring(1)).toString();
		}
		return source;
	}

	/**
	 * Get if a character sequence contains only the same repeated char
	 * 
	 * @param charSequence to test
	 * @return true if the characters sequence's same repeated char
	 */
	public static boolean sameChars(final String charSequence)
	{
		// Null or empty gives false. A single character gives true.
		if ((null == charSequence) || (0 == charSequence.length()))
		{
			return false;
		}

		char[] buffer = new char[charSequence.length()];
		Arrays.fill(buffer, charSequence.charAt(0));
		return charSequence.equals(String.valueOf(buffer));
	}

	/**
	 * Get if a character sequence contains only consecutive characters. This method is
	 * case-sensitive. Example : "9876543210" or "abcdef" are valid.
	 * 
	 * @param charSequence to test
	 * @return true if the characters sequence contains only consecutive characters
	 */
	public static boolean consecutiveChars(final String charSequence)
	{
		if ((null == charSequence) || (0 == charSequence.length()))
		{
			return false;
		}

		// Direction fixed by the first pair: 1 ascending, -1 otherwise
		int direction = 0;

		char itemValue = charSequence.charAt(0);
		int i = 1;

		while (i < charSequence.length())
		{
			char nextValue = charSequence.charAt(i);

			if (direction == 0)
			{
				// The first pair fixes the direction. An equal pair yields -1 and then fails, so
				// "aa" is false.
				direction = (nextValue - itemValue > 0) ? 1 : -1;
			}

			// Each step must be exactly +1 or -1 in char code: "abc" and "cba" pass, "ace" fails.
			if (nextValue - itemValue != direction)
			{
				return false;
			}
			itemValue = nextValue;
			i++;
		}

		return true;
	}
}
