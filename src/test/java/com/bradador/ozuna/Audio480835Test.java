/*
 * Binds PlaylistScreenCase to the Audio480835 screen under Robolectric, with five expected row
 * titles, rows 0 to 2 as the asset-file and stream rows, and an expandable playlist.
 */
package com.bradador.ozuna;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio480835Test extends PlaylistScreenCase<Audio480835> {

	@Override
	Class<Audio480835> screenClass() { return Audio480835.class; }

	@Override
	String[] rowTitles() { return new String[] { "Noon", "Early Evening", "Noon Radio", "High Noon", "Noon Bells" }; }

	@Override
	int[] assetFileAndStreamRows() { return new int[] { 0, 1, 2 }; }

	@Override
	boolean expandable() { return true; }
}
