/*
 * Holds the application name as a static string shared within the package.
 */
package com.vellaro.androidframework;

class Global {
	
	public static String app_name = "battleships";

}
