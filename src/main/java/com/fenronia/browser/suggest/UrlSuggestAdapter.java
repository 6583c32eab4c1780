package com.fenronia.browser.suggest;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.fenronia.browser.R;

/**
 * Suggestions for an address field: bookmarks and history whose URL or title holds the typed
 * text, from the provider's search-suggest URI (suggest_text_1 = title, suggest_text_2 = url).
 */
public class UrlSuggestAdapter extends CursorAdapter {

    public interface SuggestionCallback {
        /** Whether the field edits a URL (rather than a page title); URL mode by default. */
        default boolean isUrlMode() {
            return true;
        }

        /** Whether the field's window stays put; only the floating title bar pins. */
        default boolean isPinned() {
            return false;
        }

        /** Called when suggestions arrive, to open the field's drop-down. */
        void showDropDown();
    }

    private static final Uri SUGGEST_URI = Uri.parse("content://boatbrowser/bookmarks/search_suggest_query");
    private static final int MAX_SUGGESTIONS = 8;

    private final Context context;
    private SuggestionCallback callback;

    public UrlSuggestAdapter(Context context, SuggestionCallback callback) {
        super(context, null, 0);
        this.context = context;
        this.callback = callback;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        if (TextUtils.isEmpty(constraint)) {
            return null;
        }
        Uri uri = SUGGEST_URI.buildUpon()
                .appendQueryParameter("limit", String.valueOf(MAX_SUGGESTIONS)).build();
        return context.getContentResolver().query(uri, null, "url LIKE ?1 OR title LIKE ?1",
                new String[] { constraint.toString().trim() }, null);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        if (callback != null && cursor != null && cursor.getCount() > 0) {
            callback.showDropDown();
        }
    }

    @Override
    public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(ctx).inflate(R.layout.url_suggest_item, parent, false);
    }

    @Override
    public void bindView(View view, Context ctx, Cursor cursor) {
        ((TextView) view.findViewById(R.id.title)).setText(cursor.getString(1));
        ((TextView) view.findViewById(R.id.url)).setText(cursor.getString(2));
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor == null ? "" : cursor.getString(2);
    }

    /** Drops the callback and closes the cursor; the adapter is not used again. */
    public void release() {
        callback = null;
        changeCursor(null);
    }
}
