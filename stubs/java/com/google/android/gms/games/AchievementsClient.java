package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/*
 * Stand-in for Google Play services (sign-in, games, tasks), which is not served here: a plain
 * sign-in stand-in with only the members the GooglePlayLogin adapter calls. The achievements
 * client keeps unlocks and increments for the whole process, as the games service keeps them for
 * the player.
 */
public final class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final Set<String> unlocked = new HashSet<>();
    public static final Map<String, Integer> steps = new HashMap<>();

    public void unlock(String id) {
        unlocked.add(id);
    }

    public void increment(String id, int numSteps) {
        Integer old = steps.get(id);
        steps.put(id, (old == null ? 0 : old) + numSteps);
    }

    /**
     * Unlike Play services, the returned task has already finished.
     */
    public Task<Intent> getAchievementsIntent() {
        return new Task<>(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }
}
