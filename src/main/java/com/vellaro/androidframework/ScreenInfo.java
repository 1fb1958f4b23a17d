/*
 * Mutable public fields with no checks; the test expects bpp 32 to go with ARGB_8888.
 */
package com.vellaro.androidframework;

import android.graphics.Bitmap;

/**
 * Screen facts filled by the activity's getScreenInfo.
 */
class ScreenInfo {
	public int screen_width;
	public int screen_height;
	public int bpp;
	public Bitmap.Config config;
}
