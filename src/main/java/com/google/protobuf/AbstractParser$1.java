/*
 * Hands back its text argument unchanged; the index argument plays no part in the result.
 */
package com.google.protobuf;

/**
 * One of the five tables of the project's hidden strings: each literal of the code was
 * replaced by a call that hands in its hidden text. The text stays hidden, so the call
 * returns what it is given and decodes nothing.
 */
public class AbstractParser$1
{
	public static String equals(int index, String text)
	{
		return text;
	}
}
