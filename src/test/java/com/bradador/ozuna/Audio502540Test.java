/*
 * Runs the shared PlaylistScreenCase checks on the Audio502540 screen, giving its four row titles,
 * the row indexes 0, 1 and 2, and a list that can expand.
 */
package com.bradador.ozuna;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio502540Test extends PlaylistScreenCase<Audio502540> {

	@Override
	Class<Audio502540> screenClass() { return Audio502540.class; }

	@Override
	String[] rowTitles() { return new String[] { "Dusk", "Midnight", "On Air", "Late Evening" }; }

	@Override
	int[] assetFileAndStreamRows() { return new int[] { 0, 1, 2 }; }

	@Override
	boolean expandable() { return true; }
}
