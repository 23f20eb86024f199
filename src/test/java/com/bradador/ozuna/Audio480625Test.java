/*
 * Binds PlaylistScreenCase to the Audio480625 screen under Robolectric, with four expected row
 * titles, rows 0, 1 and 3 as asset-file and stream rows, and no expandable playlist.
 */
package com.bradador.ozuna;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio480625Test extends PlaylistScreenCase<Audio480625> {

	@Override
	Class<Audio480625> screenClass() { return Audio480625.class; }

	@Override
	String[] rowTitles() { return new String[] { "Morning", "Night", "Evening", "Radio" }; }

	@Override
	int[] assetFileAndStreamRows() { return new int[] { 0, 1, 3 }; }

	@Override
	boolean expandable() { return false; }
}
