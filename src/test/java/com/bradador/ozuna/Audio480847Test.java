/*
 * Runs the shared PlaylistScreenCase checks on the Audio480847 screen, giving its four row titles,
 * the row indexes 1, 2 and 3, and a list that can expand.
 */
package com.bradador.ozuna;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio480847Test extends PlaylistScreenCase<Audio480847> {

	@Override
	Class<Audio480847> screenClass() { return Audio480847.class; }

	@Override
	String[] rowTitles() { return new String[] { "Daybreak", "Midday", "Afternoon", "Day Radio" }; }

	@Override
	int[] assetFileAndStreamRows() { return new int[] { 1, 2, 3 }; }

	@Override
	boolean expandable() { return true; }
}
