package com.bradador.ozuna;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** The base of the app's screens: it sets a screen's layout, its action bar and up navigation,
  * and calls the analytics and ad hooks a screen overrides.  There is no analytics or ad
  * service in this app: analytics go to the log and AdHelper shows no ad. */
public abstract class AndromoActivity extends AppCompatActivity {

	/** How long after its start a screen loads its ad. */
	private static final long AD_DELAY_MILLIS = 2000;

	private final Handler handler = new Handler();

	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() { onDelayedAdLoad(); }
	};

	/** Finds whether a screen's parent screens can be reached. */
	public static class ParentResolver {

		/** True when a parent screen of the activity is declared in this app.
		  * @param navigationStyle  the app's navigation style; "material" goes up with the action
		  * 	bar's up button */
		boolean isReachable(AndromoActivity activity, String navigationStyle) {
			return parentOf(activity) != null;
		}
	}

	/** The first parent screen of the activity that the app declares, or null. */
	private static ComponentName parentOf(AndromoActivity activity) {
		for (String name : activity.getParentClassNamesArray()) {
			ComponentName parent = new ComponentName(activity, name);
			try {
				activity.getPackageManager().getActivityInfo(parent, 0);
				return parent;
			} catch (PackageManager.NameNotFoundException e) {
				// not a screen of this app
			}
		}
		return null;
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** True when the screen colours the status bar with the theme's dark primary colour. */
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isParentReachable();

	/** The class names of the screens this one goes up to. */
	public abstract String[] getParentClassNamesArray();

	/** True for a screen that shows one item of another, which it goes up to. */
	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	/** Gives the screen the action bar's background colour and the colour of text on it. */
	protected void onToolbarSwatchReady(int bgColor, int primaryColor) {
	}

	/** Called a while after the screen starts, for its ad to load. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
			else actionBar.hide();
		}
		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			getWindow().setStatusBarColor(ThemeUtils.getColor(this, R.attr.colorPrimaryDark));
		handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
	}

	/** The swatch is given once the screen has built its views. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary),
					ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme)));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("Analytics", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	void setToolbarTitle(int titleId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) actionBar.setTitle(titleId);
	}

	/** Ends the screen's menu; the base adds no items of its own.
	  * @param showAppItems  whether the app's common items would be added */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAppItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Up goes to the parent screen. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			ComponentName parent = parentOf(this);
			if (parent != null) {
				startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
