/*
 * A process-wide registry of shared model instances, keyed by game logical package, by username
 * and by stream item id. Each entry is held through a SoftReference, so the garbage collector may
 * clear it under memory pressure. Any getter can therefore return null even after an add. Adding
 * under an existing key replaces the earlier entry. GameMini resolves its Game through getGame.
 */
package com.heyzap.android.model;

import android.content.Intent;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class ModelCache {
    protected static HashMap<String, SoftReference<Game>> games = new HashMap<String, SoftReference<Game>>();
    protected static HashMap<String, SoftReference<User>> users = new HashMap<String, SoftReference<User>>();
    /**
     * Old and current groupable item types live in separate maps. The overloaded add methods pick
     * the map by argument type.
     */
    protected static HashMap<Integer, SoftReference<OldGroupableStreamItem>> oldGroupableStreamItems = new HashMap<Integer, SoftReference<OldGroupableStreamItem>>();
    protected static HashMap<Integer, SoftReference<GroupableStreamItem>> groupableStreamItems = new HashMap<Integer, SoftReference<GroupableStreamItem>>();
    
    public static void addGroupableStreamItem(OldGroupableStreamItem item) {
        oldGroupableStreamItems.put(item.getId(), new SoftReference<OldGroupableStreamItem>(item));
    }
    
    public static void addGroupableStreamItem(GroupableStreamItem item) {
        groupableStreamItems.put(item.getId(), new SoftReference<GroupableStreamItem>(item));
    }

    public static void addGame(Game game) {
        // Games without a logical package are skipped, because the package is the key.
        if (game != null && game.getLogicalPackage() != null) {
            games.put(game.getLogicalPackage(), new SoftReference<Game>(game));
        }
    }
    
    public static void addUser(User user) {
        if (user != null && user.getUsername() != null) {
            users.put(user.getUsername(), new SoftReference<User>(user));
            new Intent("com.heyzap.android.intent.MODEL_CACHE_USER_" + user.getUsername() + "_ADDED");
        }
    }
    
    public static Game getGame(String logicalPackage) {
        SoftReference<Game> game = games.get(logicalPackage);
        // Returns null both when the game was never added and when its soft reference has been
        // cleared.
        return game != null ? game.get() : null;
    }
    
    public static User getRandomUser() {
        // The values are copied into a list because HashMap values have no index to pick from at
        // random.
        List<SoftReference<User>> values = new ArrayList<SoftReference<User>>(ModelCache.users.values());
        if (values.isEmpty()) {
            return null;
        }
        Random r = new Random();
        int index = r.nextInt(values.size());
        SoftReference<User> user = values.get(index);
        // The chosen entry may have been cleared, so the result can be null even when the map is
        // not empty.
        return user != null ? user.get() : null;
        
    }
    
    public static User getUser(String username) {
        SoftReference<User> user = users.get(username);
        return user != null ? user.get() : null;
    }
    
    public static OldGroupableStreamItem getOldGroupableStreamItem(int id) {
        SoftReference<OldGroupableStreamItem> oldGroupableStreamItem = oldGroupableStreamItems.get(id);
        return oldGroupableStreamItem != null ? oldGroupableStreamItem.get() : null;
    }
    public static GroupableStreamItem getGroupableStreamItem(int id) {
        SoftReference<GroupableStreamItem> groupableStreamItem = groupableStreamItems.get(id);
        return groupableStreamItem != null ? groupableStreamItem.get() : null;
    }
    
    public static int getGroupableStreamItemCount() {
        return oldGroupableStreamItems.size();
    }
}
