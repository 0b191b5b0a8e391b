package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the device's screen, read from its configuration and display metrics.
 */
public final class ScreenUtils
{
	private ScreenUtils()
	{
	}

	/**
	 * True on a screen of size class large or larger (600dp and up), where a tablet layout fits.
	 */
	public static boolean isTablet(Context context)
	{
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The width of the display in pixels.
	 */
	public static int getScreenWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
