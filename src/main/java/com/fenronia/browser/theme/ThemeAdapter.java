/*
 * Feeds a theme grid with either the installed themes held by ThemeManager or a list of online
 * themes that are not installed, switching on the activity's local-mode flag in every count, item
 * and bind call. Construction starts a background task that scans installed packages and sets
 * localized titles on the mini themes. When that task completes, it refreshes the grid and calls
 * loadOnlineThemes(true). The online task first shows a cached or built-in list on the UI thread,
 * then downloads, caches and parses the server list, flagging installed themes that have a newer
 * version instead of listing them. cancelTasks stops whichever of the two tasks is still
 * unfinished.
 */
package com.fenronia.browser.theme;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenronia.browser.R;
import com.fenronia.browser.ThemeActivity;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.HttpUtils;
import com.fenronia.browser.util.ImageLoader;
import com.fenronia.browser.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeAdapter extends BaseAdapter {
    
    private ThemeActivity activity;
    private LayoutInflater inflater;
    
    /**
     * Stays null until the first online task's onPreExecute runs, and is only ever replaced as a
     * whole list, so getCount and getItem must handle null.
     */
    private ArrayList<ThemeItem> themes; // online themes (not installed)
    /**
     * Cached title color applied to every title in bindView; it is only changed through
     * updateTitleColor.
     */
    private int titleColor;

    /**
     * The latest online task, kept so that loadOnlineThemes can skip while one is unfinished and
     * cancelTasks can stop it.
     */
    private OnlineThemeTask onlineTask;
    /**
     * Kept only so that cancelTasks can stop the title scan if the host closes before it
     * completes.
     */
    private LocalizeTitlesTask localizeTask;
    
    public ThemeAdapter(Context context) {
        super();
        
        // The context must be a ThemeActivity; any other Context fails this cast at construction.
        activity = (ThemeActivity) context;
        inflater = LayoutInflater.from(context);
        
        // The initial title color comes from the activity's original theme, not its current one.
        updateTitleColor(activity.getOriginalTheme());
        
        // localize mini theme titles
        localizeTask = new LocalizeTitlesTask();
        // From Honeycomb on, plain execute() runs tasks one after another on a shared serial
        // executor, so the thread pool is chosen to avoid queueing behind other tasks.
        if (AppUtils.hasHoneycomb()) {
            localizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            localizeTask.execute();
        }
    }

    @Override
    public int getCount() {
        // Local mode counts the manager's live list; online mode counts the last list the online
        // task published, or zero before one exists.
        if (activity.isLocalMode())
            return ThemeManager.getInstance().getThemes().size();
        else
            return themes == null ? 0 : themes.size();
    }

    @Override
    public Object getItem(int position) {
        if (activity.isLocalMode())
            return ThemeManager.getInstance().getThemes().get(position);
        else
            return themes == null ? null : themes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever either backing list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a missing view is inflated; a recycled view is rebound in full, which is why
        // bindView sets every badge's visibility on every path.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.theme_item, parent, false);
        }
        bindView(convertView, position);
        return convertView;
    }
    
    private void bindView(View view, int position) {
        if (view == null) return;
        FrameLayout container = (FrameLayout) view.findViewById(R.id.theme_item_container);
        ImageView img = (ImageView) view.findViewById(R.id.theme_item_thumbnail);
        ImageView markDown = (ImageView) view.findViewById(R.id.theme_item_mark_down);
        ImageView markUp = (ImageView) view.findViewById(R.id.theme_item_mark_up);
        TextView txt = (TextView) view.findViewById(R.id.theme_item_title);
        
        // The current theme decides the selected badge and the item background for both modes.
        Theme curTheme = activity.getCurrentTheme();
        ImageLoader loader = ImageLoader.getInstance(activity);
        
        if (activity.isLocalMode()) { // installed theme
            Theme theme = (Theme) getItem(position);
            
            img.setImageResource(R.drawable.theme_item_thumbnail_default);
            // Mini themes show the theme's own thumbnail drawable, while other themes show the
            // theme's version of the default thumbnail; either replaces the default set just
            // above.
            if (ThemeManager.THEME_TYPE_MINI == theme.getType()) {
                img.setImageDrawable(theme.getDrawable(R.drawable.theme_item_thumbnail));
            } else {
                img.setImageDrawable(theme.getDrawable(R.drawable.theme_item_thumbnail_default));
            }
            loader.display(img);
            
            // A compatibility of 0 means usable. Any other value shows the incompatible badge and
            // hides the update state, so an incompatible theme with an update still shows only the
            // incompatible icon.
            if (theme.getCompatibility() == 0) {
                if (theme.hasUpdate()) {
                    // update
                    markUp.setVisibility(View.VISIBLE);
                    markUp.setImageResource(R.drawable.ic_theme_gridview_item_update);
                } else {
                    markUp.setVisibility(View.INVISIBLE);
                }
            } else {
                markUp.setVisibility(View.VISIBLE);
                markUp.setImageResource(R.drawable.ic_theme_gridview_item_incompatible);
            }
            
            // The bottom badge marks the theme that is currently applied; all other items hide it.
            if (curTheme.isSameTheme(theme)) {
                markDown.setVisibility(View.VISIBLE);
                markDown.setImageResource(R.drawable.ic_theme_gridview_item_selected);
            } else {
                markDown.setVisibility(View.INVISIBLE);
            }
            txt.setText(theme.getTitle());
            
        } else { // online theme
            ThemeItem item = (ThemeItem) getItem(position);
            // Thumbnail priority is a bundled resource id, then a remote URL with the default
            // image as placeholder, and otherwise the default image itself.
            if (item.thumbnailRes != 0) {
                img.setImageResource(item.thumbnailRes);
                loader.display(img);
                
            } else if (!TextUtils.isEmpty(item.thumbnailUrl)){
                loader.display(img, item.thumbnailUrl, R.drawable.theme_item_thumbnail_default);
            } else {
                img.setImageResource(R.drawable.theme_item_thumbnail_default);
                loader.display(img);
            }
            // Online items never show the update, incompatible or selected badges.
            markUp.setVisibility(View.INVISIBLE);
            markDown.setVisibility(View.INVISIBLE);
            txt.setText(item.name);
            
        }
        
        // set colors & drawables for theme
        container.setBackgroundDrawable(curTheme.getDrawable(R.drawable.bg_theme_content_gridview_item));
        txt.setTextColor(titleColor);
    }
    
    /**
     * Only later binds read the new color, so callers need to refresh the grid for visible items
     * to change.
     */
    public void updateTitleColor(Theme theme) {
        titleColor = theme.getColor(R.color.cl_theme_content_gridview_item_title);
    }
    
    
    /** 
     * 加载在线主题
     * @param fetchRemote 是否从服务器获取新的列表
     */
    public void loadOnlineThemes(boolean fetchRemote) {
        // A task that is PENDING or RUNNING blocks a new one, so a request made during a refresh
        // is dropped rather than queued, including its fetchRemote value.
        if (onlineTask != null && AsyncTask.Status.FINISHED != onlineTask.getStatus()) {
            Logger.d("themeadapter", "online theme list refresh-ING, skip");
        } else {
            onlineTask = new OnlineThemeTask(fetchRemote);
            if (AppUtils.hasHoneycomb()) {
                onlineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                onlineTask.execute();
            }
        }
    }
    
    public void cancelTasks() {
        // A cancelled task does not reach onPostExecute, so cancelling the title task also
        // prevents it from starting the online load.
        if (localizeTask != null && AsyncTask.Status.FINISHED != localizeTask.getStatus()) {
            localizeTask.cancel(true);
        }
        if (onlineTask != null && AsyncTask.Status.FINISHED != onlineTask.getStatus()) {
            onlineTask.cancel(true);
        }
    }
    
    /**
     * Runs the one-time installed-package scan off the UI thread, then gives the built-in mini
     * themes their localized names.
     */
    private class LocalizeTitlesTask extends AsyncTask<Void, Void, Void> {
        
        @Override
        protected Void doInBackground(Void... arg0) {
            ThemeManager themeMgr = ThemeManager.getInstance();
            // The scan must come before getThemes so that the list includes installed theme
            // packages; later calls are no-ops inside the manager.
            themeMgr.scanInstalledThemes();
            
            ArrayList<Theme> themes  = themeMgr.getThemes();
            if (themes != null) {
                for (Theme theme : themes) {
                    String[] titles = activity.getResources().getStringArray(R.array.theme_titles_mini);
                    if (theme != null && (ThemeManager.THEME_TYPE_MINI == theme.getType())) {
                        // A mini theme whose package name equals the i-th color suffix gets the
                        // i-th localized title. For example, "_black" gets titles[1] and the empty
                        // suffix gets titles[3]; any other name keeps its current title.
                        if (theme.getPackageName().equals(ThemeManager.COLOR_SUFFIXES[0])) {
                            theme.setTitle(titles[0]);
                        } else if (theme.getPackageName().equals(ThemeManager.COLOR_SUFFIXES[1])) {
                            theme.setTitle(titles[1]);
                        } else if (theme.getPackageName().equals(ThemeManager.COLOR_SUFFIXES[2])) {
                            theme.setTitle(titles[2]);
                        } else if (theme.getPackageName().equals(ThemeManager.COLOR_SUFFIXES[3])) {
                            theme.setTitle(titles[3]);
                        } else if (theme.getPackageName().equals(ThemeManager.COLOR_SUFFIXES[4])) {
                            theme.setTitle(titles[4]);
                        }
                    }
                }
            }
            
            return null;
        }
        
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            // update local theme display
            if (activity.isLocalMode() && !activity.isFinishing()) {
                notifyDataSetChanged();
            }
            
            loadOnlineThemes(true);
        }
        
    }
    
    /** 重新下载远程主题数据 */
    private class OnlineThemeTask extends AsyncTask<Void, Void, ArrayList<ThemeItem>> {
        
        /**
         * Themes with these two package names always use bundled thumbnails, both when parsing the
         * server list and in the built-in fallback list.
         */
        final String icsPackage = "com.fenronia.browser.theme.ics";
        final String notebookPackage = "com.fenronia.browser.theme.notebook";
        private boolean fetchRemote; // whether fetch to remote
        
        public OnlineThemeTask(boolean fetchRemote) {
            super();
            this.fetchRemote = fetchRemote;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // The loading indicator shown here is hidden again at the end of onPostExecute.
            activity.setLoadingVisible(true);
            
            // read cache stored last time (if has)
            String json = readCachedJson();
            // A missing or unreadable cache file gives null, which also leads to the fallback
            // list.
            if (TextUtils.isEmpty(json)) {
                // fallback list
                themes = defaultThemes();
            } else {
                // This parse runs on the UI thread and also sets update flags on installed themes,
                // so badges are correct before any download.
                themes = parseThemes(json);
            }
            notifyDataSetChanged();
        }
        
        @Override
        protected ArrayList<ThemeItem> doInBackground(Void... params) {
            ArrayList<ThemeItem> onlineThemes = null;
            // When fetchRemote is false nothing is downloaded and null is returned, which leaves
            // the list from onPreExecute on screen without a failure toast.
            if (fetchRemote) {
                String json = downloadThemeJson();
                if (!TextUtils.isEmpty(json)) {
                    // store json to cache for display
                    writeCachedJson(json);
                    
                    onlineThemes = parseThemes(json);
                }
            }
            return onlineThemes;
        }

        /**
         * Any exception, such as malformed JSON or a missing key, stops the loop and returns the
         * items already collected. Only entries other than the two bundled packages require a
         * "thumbnail" key.
         */
        private ArrayList<ThemeItem> parseThemes(String json) {
            ArrayList<ThemeItem> onlineThemes = new ArrayList<ThemeItem>();
            try {
                JSONArray array = new JSONArray(json);
                int count = array.length();
                ThemeManager mgr = ThemeManager.getInstance();
                for (int i = 0; i < count; i++) {
                    JSONObject object = array.getJSONObject(i);
                    ThemeItem theme = new ThemeItem();
                    theme.packageName = object.getString("package");
                    theme.name = object.getString("name");
                    theme.versionCode = object.getInt("versioncode");
                    theme.minSdk = object.getInt("minsdk");
                    theme.maxSdk = object.getInt("maxsdk");
                    
                    // thumbnail url or local drawable?
                    // ICS/Notebook always use local drawables
                    if (theme.packageName.equals(icsPackage)) {
                        theme.thumbnailUrl = null;
                        theme.thumbnailRes = R.drawable.theme_boat_mini_ics;
                    } else if (theme.packageName.equals(notebookPackage)) {
                        theme.thumbnailUrl = null;
                        theme.thumbnailRes = R.drawable.theme_boat_mini_notebook;
                    } else {
                        theme.thumbnailUrl = object.getString("thumbnail");
                        theme.thumbnailRes = 0;
                    }

                    // skip installed themes (use local theme instead)
                    Theme localTheme = mgr.findTheme(theme.packageName);
                    // Installed themes are left out of the online list. For example, a server
                    // versioncode of 5 against an installed version 3 sets hasUpdate to true, and
                    // 3 against 3 clears it.
                    if (localTheme == null) {
                        onlineThemes.add(theme);
                    } else {
                        localTheme.setHasUpdate(theme.versionCode > localTheme.getVersionCode());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return onlineThemes;
        }
        
        private String downloadThemeJson() {
            String json = null;
            try {
                // Failures while building the URL or doing I/O come back as null, which
                // doInBackground treats as no response.
                json = HttpUtils.request(ThemeApi.getThemeUrl(activity), "GET", ThemeApi.getRequestParams());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return json;
        }
        
        private String readCachedJson() {
            String json = null;
            try {
                String path = activity.getApplication().getCacheDir().getAbsolutePath();
                // The same cache path is deleted by ThemeManager.clearCache.
                path += "/jsonCache/tmp_online_theme.json";
                File file = new File(path);
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
                ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
                byte[] temp = new byte[1024];
                int size = 0;
                // Copies the file in 1 KB chunks until read returns -1 at end of file.
                while((size = in.read(temp)) != -1) {
                    out.write(temp, 0, size);
                }
                in.close();
                
                // The bytes are decoded with the platform's default charset.
                json = out.toString();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            return json;
        }
        
        private void writeCachedJson(String json) {
            try {
                String path = activity.getApplication().getCacheDir().getAbsolutePath();
                path += "/jsonCache/tmp_online_theme.json";
                File file = new File(path);
                // The old file is deleted first, so an empty response leaves no cache at all.
                file.delete();
                
                if (!TextUtils.isEmpty(json)) {
                    // create dir if not exist
                    File dir = file.getParentFile();
                    // The parent directory is created on the first write, since the cache
                    // directory starts without it.
                    if (!dir.exists() || !dir.isDirectory()) {
                        dir.mkdirs();
                    }
                    
                    FileWriter writer = new FileWriter(file, false);
                    BufferedWriter bufferedWriter = new BufferedWriter(writer);
                    bufferedWriter.write(json);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        /**
         * 显示在线主题(未安装的)
         */
        @Override
        protected void onPostExecute(ArrayList<ThemeItem> result) {
            super.onPostExecute(result);
            
            // A null result means either that no fetch was requested or that the download gave
            // nothing; only the second case shows a toast.
            if (result != null) {
                themes = result;
                notifyDataSetChanged();
            } else if (fetchRemote) {
                // The server gave no list: the one shown stays, and the user is told.
                Toast.makeText(activity, R.string.theme_list_failed, Toast.LENGTH_SHORT).show();
            }
            
            // The indicator is hidden on every completion path.
            activity.setLoadingVisible(false);
        }
        
        /**
         * Builds a fallback list with the two bundled themes, leaving out any that ThemeManager
         * already holds as installed.
         */
        private ArrayList<ThemeItem> defaultThemes() {
            ArrayList<ThemeItem> defaultThemes = new ArrayList<ThemeItem>();
            
            ThemeManager manager = ThemeManager.getInstance();
            if (manager.findTheme(icsPackage) == null) {
                ThemeItem ics = new ThemeItem();
                ics.packageName = icsPackage;
                ics.name = "ICS";
                ics.versionCode = 2692;
                ics.minSdk = 1;
                ics.maxSdk = 1;
                ics.thumbnailRes = R.drawable.theme_boat_mini_ics;
                ics.thumbnailUrl = null;
                defaultThemes.add(ics);
            }
            if (manager.findTheme(notebookPackage) == null) {
                ThemeItem notebook = new ThemeItem();
                notebook.packageName = notebookPackage;
                notebook.name = "Notebook";
                notebook.versionCode = 2694;
                notebook.minSdk = 1;
                notebook.maxSdk = 1;
                notebook.thumbnailRes = R.drawable.theme_boat_mini_notebook;
                notebook.thumbnailUrl = null;
                defaultThemes.add(notebook);
            }
            
            return defaultThemes;
        }
        
    }

    /**
     * Plain holder for one server entry; a nonzero thumbnailRes takes precedence over thumbnailUrl
     * in bindView.
     */
    public static class ThemeItem {
        public String packageName;
        public String name;
        public int versionCode;
        public int minSdk;
        public int maxSdk;
        
        public String thumbnailUrl;
        public int thumbnailRes;
    }
    
}
