/*
 * Stand-in for Google Play services (com.google.android.gms, not served by any registry; on a
 * device it is the Play services app): Play Games. Leaderboard and
 * achievement screens are intents to start for result; the best score of each leaderboard and
 * the steps and unlocks of each achievement are kept in the app's preferences "gms_games".
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
    public static final AchievementsApi Achievements = new AchievementsApi();

    public static final String ACTION_VIEW_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";
    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    static SharedPreferences kept(GoogleApiClient client) {
        return client.getContext().getSharedPreferences("gms_games", Context.MODE_PRIVATE);
    }

    public static final class LeaderboardsApi {
        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent(ACTION_VIEW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
        }

        /** A leaderboard keeps the best score submitted to it. */
        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            String key = "score/" + leaderboardId;
            if (!kept(client).contains(key) || (kept(client).getLong(key, 0) < score)) {
                kept(client).edit().putLong(key, score).commit();
            }
        }
    }

    public static final class AchievementsApi {
        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent(ACTION_VIEW_ACHIEVEMENTS);
        }

        /** Steps only grow. */
        public void setSteps(GoogleApiClient client, String id, int numSteps) {
            String key = "steps/" + id;
            if (kept(client).getInt(key, 0) < numSteps) {
                kept(client).edit().putInt(key, numSteps).commit();
            }
        }

        public void unlock(GoogleApiClient client, String id) {
            kept(client).edit().putBoolean("unlocked/" + id, true).commit();
        }
    }
}
