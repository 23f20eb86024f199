/*
 * Binds PlaylistScreenCase to the Audio480622 screen under Robolectric, with four expected row
 * titles, rows 0 to 2 as the asset-file and stream rows, and an expandable playlist.
 */
package com.bradador.ozuna;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio480622Test extends PlaylistScreenCase<Audio480622> {

	@Override
	Class<Audio480622> screenClass() { return Audio480622.class; }

	@Override
	String[] rowTitles() { return new String[] { "Sunrise", "Evening", "Live", "Night" }; }

	@Override
	int[] assetFileAndStreamRows() { return new int[] { 0, 1, 2 }; }

	@Override
	boolean expandable() { return true; }
}
