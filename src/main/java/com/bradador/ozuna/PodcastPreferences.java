package com.bradador.ozuna;

import android.content.Context;

/** The app-wide player preferences. */
public class PodcastPreferences {

	static final String PREFS_NAME = "com.bradador.ozuna.PodcastPreferences";
	static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

	/** The stored player type, or {@link PlayerType#STREAM} when none is stored. */
	static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
