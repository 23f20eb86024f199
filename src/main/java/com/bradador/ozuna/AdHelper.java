package com.bradador.ozuna;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** Stand-in for the ad service, which is not part of this app: it shows no ad and keeps the ad
  * space hidden. */
public class AdHelper {

	/** Would load a content ad into the layout; here the layout stays hidden. */
	static void loadContentAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) adLayout.setVisibility(View.GONE);
	}

	/** Would let the next content ad load afresh; there is no ad state to reset. */
	static void onRestart() { }
}
