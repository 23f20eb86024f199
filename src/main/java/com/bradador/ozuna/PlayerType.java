package com.bradador.ozuna;

/** How the player gets a track; the screens play every track as a stream from its uri. */
public enum PlayerType {
	STREAM
}
