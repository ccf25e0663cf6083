/*
 * Serves search-box user suggestions from the local `users` SQLite table and fills that table from
 * the server. populate fetches the mutual, following and followers lists at most once a day per
 * username. addUsers writes each list as batched multi-row inserts with the matching following and
 * follower flags, and followUser adds a single row directly. query matches the typed prefix
 * against username and name and returns columns in the SearchManager suggestion format. The
 * once-a-day timestamps live in the "user_autocomplete_populated" preferences, while the static
 * populated flag only records that a fetch succeeded in this process.
 */
package com.heyzap.android.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.heyzap.android.model.User;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.OpenHelper;
import com.heyzap.android.util.PrefsUtils;

import java.util.ArrayList;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class UserAutocompleteProvider extends ContentProvider
{
    /**
     * Set only in the populate success callback and never reset here, so it tells whether any
     * fetch has finished since the process started.
     */
    private static boolean populated = false;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public boolean onCreate()
    {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Requires selectionArgs to hold at least one element; the first one is the text typed so
        // far.
        Logger.log("received query", selectionArgs[0], selectionArgs.length);

        // The typed prefix is bound as a parameter rather than spliced into the SQL
        String cols = String.format("SELECT username as _id, name AS %s, 'heyzap://user/' || username as %s FROM `users` WHERE username like ? OR name like ?",
                SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA);
        // Both placeholders get the prefix with a trailing wildcard, so "jo" becomes "jo%" and
        // matches any username or name that starts with jo.
        String[] args = new String[]{ selectionArgs[0] + "%", selectionArgs[0] + "%" };

        // An empty prefix would become "%" and match every row, so it is swapped for a query with
        // LIMIT 0 that has the same three columns but returns no rows.
        if(selectionArgs[0].length() == 0)
        {
            cols = String.format("SELECT '' as _id, '' AS %s, '' as %s FROM `users` WHERE username like 'DO NOT WANT' LIMIT 0",
                    SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA);
            args = null;
        }

        SQLiteDatabase db = OpenHelper.getDatabase();
        return db.rawQuery(cols, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }

    public static void clearPopulated()
    {
        // Clears the timestamp of every username, so the next populate call for any of them
        // fetches again.
        PrefsUtils.getPrefs("user_autocomplete_populated").edit().clear().commit();
    }

    public static long getLastPopulated(String username)
    {
        // Returns 0 for a username never stored, which makes the daily check in populate always
        // let the fetch through.
        return PrefsUtils.getPrefs("user_autocomplete_populated").getLong(username, 0);
    }

    public static void setLastPopulated(String username, long time)
    {
        PrefsUtils.getPrefs("user_autocomplete_populated").edit().putLong(username, time).commit();
    }

    public static void followUser(User u)
    {
        SQLiteDatabase db = OpenHelper.getDatabase();
        db.execSQL("INSERT INTO `users` ('username', 'name', 'following', 'follower') VALUES (?, ?, ?, ?)",
                new Object[]{ u.getUsername(), u.getDisplayName(), 1, u.isFollower() ? 1 : 0});
    }

    public static void populate(Context context, String username)
    {
        Logger.log("mmm populate called");
        // 24*60*60*1000 is 86,400,000 ms, one day: after a fetch at time T, a call at T plus 10
        // hours returns early and a call at T plus 25 hours fetches again.
        if(getLastPopulated(username) + 24*60*60*1000 > System.currentTimeMillis())
        {
            Logger.log("mmm returning");
            return;
        }

        HeyzapRestClient.get(context, "get_autocomplete_users", null, new HeyzapResponseHandler()
        {
            @Override
            public void onSuccess(JSONObject response)
            {
                Logger.log("mmm received response", response);

                // Mutual users get both flags set, followed users only following, and followers
                // only follower.
                addUsers(response.optJSONArray("mutual"), true, true);
                addUsers(response.optJSONArray("following"), true, false);
                addUsers(response.optJSONArray("followers"), false, true);

                populated = true;
            }
        });

        // The timestamp is written as soon as the request is issued, before any response arrives,
        // so a fetch with no successful reply still holds off the next attempt for a day.
        setLastPopulated(username, System.currentTimeMillis());
    }

    /**
     * A null list is skipped. Rows go in as INSERT ... SELECT chained with UNION, at most 200 per
     * statement, so a 450-user list runs three statements of 200, 200 and 50 rows, each with at
     * most 800 bound parameters.
     */
    public static void addUsers(JSONArray these_users, boolean following, boolean follower)
    {
        Logger.log("mmm addUsers called");

        if(these_users != null)
        {
            int batch_size = 200;

            int starting_offset = 0;

            while(starting_offset < these_users.length())
            {
                StringBuilder sql = new StringBuilder();
                ArrayList<Object> objects = new ArrayList<Object>(these_users.length()*4);

                JSONObject the_user = null;
                boolean have_select = false;

                int users_added = 0;

                Logger.log("adding users");

                sql.append("INSERT INTO users ");
                while (users_added < batch_size && starting_offset < these_users.length())
                {
                    try
                    {
                        // An entry missing name or username throws, is logged and skipped, but the
                        // offset still advances, so the entry counts toward the list and not
                        // toward users_added.
                        the_user = these_users.getJSONObject(starting_offset);
                        String name = the_user.getString("name");
                        String username = the_user.getString("username");

                        // The first row's SELECT names the columns and later UNION rows take their
                        // names from it; UNION also drops rows that repeat exactly.
                        if (!have_select)
                        {
                            have_select = true;

                            sql.append("SELECT ? AS 'username', ? AS 'name', ? AS 'following', ? AS 'follower' ");
                        }
                        else
                        {
                            sql.append("UNION SELECT ?, ?, ?, ? ");
                        }

                        objects.add(username);
                        objects.add(name);

                        objects.add(following ? 1 : 0);
                        objects.add(follower ? 1 : 0);

                        users_added++;
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }

                    starting_offset++;
                }

                // If every entry in this batch failed to parse there is no SELECT, so no statement
                // is run.
                if (have_select)
                {
                    try
                    {
                        SQLiteDatabase db = OpenHelper.getDatabase();
                        db.execSQL(sql.toString(), objects.toArray());
                    }
                    catch (Exception e)
                    {
                        // A failed statement is logged and the loop goes on to the next batch, so
                        // rows from earlier batches stay inserted.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static boolean populated()
    {
        return populated;
    }
}
