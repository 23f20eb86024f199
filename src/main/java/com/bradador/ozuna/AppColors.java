package com.bradador.ozuna;

import android.content.Context;

/** The app's own colour and name. */
public class AppColors {

	/** The app theme's primary colour. */
	static int getThemeColor(Context context) { return ThemeUtils.getColor(context, R.attr.colorPrimary); }

	/** The app's name, as shared with text in the given theme colour; plain text keeps no colour. */
	static String getAppName(Context context, int themeColor) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
