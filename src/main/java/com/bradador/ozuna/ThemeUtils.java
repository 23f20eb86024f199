package com.bradador.ozuna;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours and styles from themes. */
public class ThemeUtils {

	/** The resource a theme attribute of the context points to, or 0. */
	static int getResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** A theme built from a style resource. */
	static Resources.Theme obtainTheme(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeResId, true);
		return theme;
	}

	private static int color(Resources.Theme theme, int attr, int fallback) {
		TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getColor(0, fallback);
		} finally {
			values.recycle();
		}
	}

	/** The theme's primary text colour, the colour of active controls on it. */
	static int getPrimaryColor(Resources.Theme theme) {
		return color(theme, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/** The theme's secondary text colour, or the primary colour at half strength. */
	static int getSecondaryColor(Resources.Theme theme, int primaryColor) {
		int halfStrength = (primaryColor & 0x00ffffff) | ((Color.alpha(primaryColor) / 2) << 24);
		return color(theme, android.R.attr.textColorSecondary, halfStrength);
	}

	/** A colour attribute of the context's theme, or black. */
	static int getColor(Context context, int attr) {
		return color(context.getTheme(), attr, Color.BLACK);
	}
}
