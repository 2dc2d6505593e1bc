/*
 * Lets any class read or change one static, mutable list of ids.
 */
package app.quotes;

import java.util.ArrayList;

/**
 * Process-wide list of favorite quote ids, filled when an older database is migrated.
 */
public final class Favorites {
    public static ArrayList<Integer> favoriteIds = new ArrayList<>();
}
