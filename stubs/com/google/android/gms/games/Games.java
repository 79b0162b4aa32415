/*
 * Stand-in for Google Play services' Games entry point; sign-in is not rebuilt here.
 * API and SCOPE_GAMES are plain names for GoogleApiClient.Builder, and Players.currentPlayerId
 * is the player the stand-in holds, reported while the client is connected.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Games {
	public static final String API = "Games.API";
	public static final String SCOPE_GAMES = "Games.SCOPE_GAMES";

	/**
	 * Empty body: unlike Play Games, nothing is signed out.
	 */
	public static void signOut(GoogleApiClient client) {
	}

	public static class Players {
		public static String currentPlayerId = "player-1";

		public static String getCurrentPlayerId(GoogleApiClient client) {
			return client.isConnected() ? currentPlayerId : null;
		}
	}
}
