/*
 * Runs the shared PlaylistScreenCase checks on the Audio480840 screen, giving its three row
 * titles, the row indexes 0, 2 and 1, and a list that does not expand.
 */
package com.bradador.ozuna;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio480840Test extends PlaylistScreenCase<Audio480840> {

	@Override
	Class<Audio480840> screenClass() { return Audio480840.class; }

	@Override
	String[] rowTitles() { return new String[] { "Twilight", "Twilight Radio", "Starlight" }; }

	@Override
	int[] assetFileAndStreamRows() { return new int[] { 0, 2, 1 }; }

	@Override
	boolean expandable() { return false; }
}
