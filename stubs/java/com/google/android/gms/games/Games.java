/*
 * Stand-in for Google Play Games (sign-in service, not available here): the client's API and scope,
 * achievement unlocks (logged, tag "PlayGames") and plain intents for Play Games' screens.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Games {

    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final AchievementsApi Achievements = new AchievementsApi();
    public static final VideosApi Videos = new VideosApi();

    public static final class AchievementsApi {
        public void unlock(GoogleApiClient client, String id) {
            Log.i("PlayGames", "unlock achievement " + id);
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }
    }

    public static final class VideosApi {
        public Intent getCaptureOverlayIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_CAPTURE_OVERLAY");
        }
    }
}
