package com.fenronia.browser.search;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.URLUtil;

import com.fenronia.browser.R;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.util.HttpUtils;
import com.fenronia.browser.util.Logger;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The engine behind the search box ("google" or "baidu"): its search url and its trending
 * searches. The trends come as a JSON array of words from the server that the "trends_server"
 * setting names (default R.string.trends_server), asked with the engine's name.
 */
public class SearchEngine {

    public interface TrendsCallback {
        void onTrendsLoaded(ArrayList<String> tags);
    }

    private final String name;
    private AsyncTask<Void, Void, ArrayList<String>> trendsTask;

    SearchEngine(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getSearchUrl(String query) {
        return URLUtil.composeSearchUrl(query, BrowserSettings.getInstance().getSearchUrlTemplate(), "%s");
    }

    /**
     * The callback runs on the main thread, with an empty list when the server can't be read.
     */
    public void loadTrends(Context ctx, final TrendsCallback callback) {
        close();
        final String server = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString("trends_server", ctx.getString(R.string.trends_server));
        trendsTask = new AsyncTask<Void, Void, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                ArrayList<String> tags = new ArrayList<String>();
                try {
                    Bundle query = new Bundle();
                    query.putString("engine", name);
                    JSONArray array = new JSONArray(HttpUtils.request(server, "GET", query));
                    for (int i = 0; i < array.length(); i++) {
                        tags.add(array.getString(i));
                    }
                } catch (Exception e) {
                    Logger.e("search", "load trends failed: " + e);
                }
                return tags;
            }

            @Override
            protected void onPostExecute(ArrayList<String> tags) {
                callback.onTrendsLoaded(tags);
            }
        };
        trendsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void close() {
        if (trendsTask != null) {
            trendsTask.cancel(true);
            trendsTask = null;
        }
    }
}
