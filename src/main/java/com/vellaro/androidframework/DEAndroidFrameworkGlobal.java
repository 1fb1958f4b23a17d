/*
 * Holds the name of the native library that the activity loads at class load time.
 */
package com.vellaro.androidframework;

class DEAndroidFrameworkGlobal {
	public static String module_name = "battleships";
}
