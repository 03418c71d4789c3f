/*
 * Normalises strings that are null or the literal text "null" to an empty string.
 */
package com.obmetro.kl.tools;

public class StringNullto {

	public static String nullto(String data) {
		String data1 = null;
		if (data == null || data.equals("null")) {
			data1 = "";
		} else {
			data1 = data;
		}
		return data1;
	}
}
