/*
 * Static helpers that read and write a content provider's bookmark/history, search, speed-dial and
 * gesture tables through a ContentResolver, plus a few intent launchers and checks for internal
 * page urls. History and bookmarks share one table, told apart by the bookmark flag. History
 * inserts go through insertHistory, which trims the oldest non-bookmark rows first. Deletions
 * reset the visit data on matching bookmarks and remove only non-bookmark rows. Url lookups in
 * history and speed dials both use buildUrlWhereClause, so a page matches with or without its
 * scheme and www prefix. Cursors are read by column index, so reads depend on the order of the
 * projection arrays, and several methods catch provider exceptions and return null, false, 0 or an
 * empty array instead.
 */
package com.fenronia.browser.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.fenronia.browser.AddSpeedDial;
import com.fenronia.browser.BaseActivity;
import com.fenronia.browser.Browser;
import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.DFBookmarksPage;
import com.fenronia.browser.R;
import com.fenronia.browser.bookmark.BookmarkUtils;
import com.fenronia.browser.gesture.GestureActivity;
import com.fenronia.browser.util.Analytics;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.util.UrlUtils;

import java.util.Date;

public class BookmarkContract {
	public static int invalidId = -1;
	/**
	 * Returned by findEmptySpeedDialBin when every position is in use; hasSpeedDialSpace compares
	 * against it.
	 */
	public static final int INVALID_ID = -1;
	/** Root bookmarks have folder 0. */
	public static final long ROOT_FOLDER_ID = 0;
	/** Speed dial type 0: the dials getSpeedDials returns. */
	public static final int DIAL_VISIBLE_NORMAL = 0;
	
	/**
	 * Rows here are both history and bookmarks: the bookmark column is 1 for bookmarks and 0 for
	 * plain history, as insertHistory writes it and deleteHistoryWhere reads it.
	 */
	public static final Uri BOOKMARKS_URI = Uri.parse("content://boatbrowser/bookmarks");
	public static final Uri CONTENT_URI = BOOKMARKS_URI;
	/**
	 * Cursors over this projection are read by position: updateVisitedHistory reads _id at index 0
	 * and visits at 9, and deleteHistoryWhere reads bookmark at 3, so reordering or inserting
	 * entries breaks those reads.
	 */
	public static final String[] BOOKMARK_COLUMNS = {
	    "_id",              // 0
	    "url",              // 1
	    "date",             // 2
	    "bookmark",         // 3
	    "title",            // 4
	    "folder",           // 5
	    "is_folder",   		// 6
	    "order_number",
	    "created",
	    "visits",
	};
	public static final String[] PROJECTION = BOOKMARK_COLUMNS;
	public static final String[] BOOKMARKS_PROJECTION = BOOKMARK_COLUMNS;
	/**
	 * Minimal projection for truncateHistory, which only needs each row's _id at index 0.
	 */
	public static final String[] DATE_COLUMNS = {
	    "_id",              // 0
	    "date",             // 1
	};
	
	public static final Uri SEARCHES_URI = Uri.parse("content://boatbrowser/searches");
	/**
	 * addSearchUrl reads _id at index 0 and count at index 2 from this projection.
	 */
	public static final String[] SEARCH_COLUMNS = {
	    "_id",              // 0
	    "search",           // 1
	    "count",            // 2
	    "date"              // 3
	};
	
	public static final Uri SPEED_DIALS_URI = Uri.parse("content://boatbrowser/speedials");
	/**
	 * incrementSpeedDialVisits reads visits at index 4 and findEmptySpeedDialBin reads
	 * order_number at index 10, so the order here must stay fixed.
	 */
	public static final String[] SPEED_DIAL_COLUMNS = {
	    "_id",              // 0
	    "title",            // 1
	    "url",              // 2
	    "date",             // 3
	    "visits",           // 4
	    "type",             // 5
	    "created",       // 6
	    "thumbnail",        // 7
	    "folder",           // 8
	    "is_folder",   		// 9
	    "order_number",     //10
	};
	
	public static final Uri GESTURES_URI = Uri.parse("content://boatbrowser/gestures");
	public static final String[] GESTURE_COLUMNS = {
	    "_id",              // 0
	    "gesture_id",       // 1
	    "action_id",        // 2
	    "created",          // 3
	    "date",          	// 4
	    "type",        		// 5
	    "url",				// 6
	    "threshold",        // 7
	};

	/**
	 * Opens the bookmark editor for a new bookmark, with request code 10, only when the lookup
	 * returns null for the url. Otherwise a toast reports that the bookmark exists and nothing is
	 * launched.
	 */
	public static final void addBookmark(Activity act, String title, String url) {
		if (BookmarkUtils.findBookmarkUri(act.getContentResolver(), url) == null) {
			final Intent intent = new Intent(Intent.ACTION_INSERT, BOOKMARKS_URI);
			intent.setClass(act, DFBookmarksPage.class);
			intent.putExtra("title", title);
			intent.putExtra("url", url);
			act.startActivityForResult(intent, 10);
		} else {
			AppUtils.showToast(act, R.string.bookmark_already_exists);
		}
	}
	
	public static final void share(Context context, String url, String title) {
		shareWithSubject(context, url, "", title);
	}
	
	/**
	 * Wraps a plain-text send intent in a chooser titled by title; when no activity can handle it,
	 * the ActivityNotFoundException is swallowed and the call does nothing visible.
	 */
	public static final void shareWithSubject(Context context, String url, String subject, String title) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, url);
		send.putExtra(Intent.EXTRA_SUBJECT, subject);
		try {
			context.startActivity(Intent.createChooser(send, title));
		} catch(ActivityNotFoundException ex) {}
	}
	
	/**
	 * Asks the provider for up to limit rows through a limit query parameter, sorted by visit
	 * count descending. The date > 0 condition drops bookmarks whose visit data deleteHistoryWhere
	 * has reset to zero. Returns null if the query throws.
	 */
	public static final Cursor queryMostVisited(ContentResolver cr, int limit) throws IllegalStateException {
		Cursor cursor = null;
		try {
			Uri.Builder builder = BOOKMARKS_URI.buildUpon();
			builder.appendQueryParameter("limit", String.valueOf(limit));
			cursor = cr.query(builder.build(), new String[] {
				"_id",
				"title",
				"url",
				"favicon"
			}, "visits > 0 AND date > 0", null, "visits DESC");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}
	
	/**
	 * Separator for the OR chain that buildUrlWhereClause builds.
	 */
	private static final void appendOrUrl(StringBuilder sb) {
		sb.append(" OR url = ");
    }
	
	/**
	 * Matches every stored variant of the url produced by buildUrlWhereClause, so the cursor may
	 * hold more than one row; returns null if the query throws.
	 */
	public static final Cursor queryHistoryByUrl(ContentResolver cr, String url) {
		Cursor ret = null;
		try {
			String selecton = buildUrlWhereClause(url);
			ret = cr.query(BOOKMARKS_URI, BookmarkContract.BOOKMARK_COLUMNS, selecton, null, null);
		} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return ret;
	}
	
	public static final String buildUrlWhereClause(String url) {
		boolean secure = false;
        String prefix = "http://";
        int prefixLength = prefix.length();
        if (url.startsWith(prefix)) {
        	url = url.substring(prefixLength);
        }
        else {
        	prefix = "https://";
        	prefixLength = prefix.length();
        	if (url.startsWith(prefix)) {
        		url = url.substring(prefixLength);
        		secure = true;
        	}
        }
        
        String wwwPrefix = "www.";
        if(url.startsWith(wwwPrefix))
        {
        	url = url.substring(wwwPrefix.length());
        }
        
        StringBuilder query = null;
        if(secure) {
        	query = new StringBuilder("url = ");
        	DatabaseUtils.appendEscapedSQLString(query, "https://" + url);
        	appendOrUrl(query);
        	DatabaseUtils.appendEscapedSQLString(query, "https://" + wwwPrefix + url);
        } else {
        	query = new StringBuilder("url = ");
        	DatabaseUtils.appendEscapedSQLString(query, url);
        	appendOrUrl(query);
        	DatabaseUtils.appendEscapedSQLString(query, wwwPrefix + url);
        	appendOrUrl(query);
        	DatabaseUtils.appendEscapedSQLString(query, "http://" + url);
        	appendOrUrl(query);
        	DatabaseUtils.appendEscapedSQLString(query, "http://" + wwwPrefix + url);
        }
        return query.toString();
	}
	
	/**
	 * Records a visit. If any row matches the url variants, the first one gets its date set to now
	 * and either visits incremented (real) or user_entered set to 1 (not real, visits unchanged);
	 * otherwise a new history row is added. Does nothing in private mode.
	 */
	public static final void updateVisitedHistory(ContentResolver cr, String url, boolean real) {
		final BrowserSettings b = BrowserSettings.getInstance();
		if (b.isPrivateMode()) return;
		// The result of this check is not used.
		if (UrlUtils.isSpecialUrl(url)) {}
		
		final long date = (new Date()).getTime();
		Cursor cursor = null;
		ContentValues values = new ContentValues();
		try {
			cursor = queryHistoryByUrl(cr, url);
			if(cursor.moveToFirst()) {
				if (real) {
					// Index 9 is visits in BOOKMARK_COLUMNS; a row with 4 visits is written back
					// with 5.
					int visits = cursor.getInt(9) + 1;
					values.put("visits", Integer.valueOf(visits));
				} else {
					values.put("user_entered", Integer.valueOf(1));
				}
				values.put("date", Long.valueOf(date));
				String[] projection = new String[1];
				projection[0] = Integer.valueOf(cursor.getInt(0)).toString();
				// Only the first matching row is updated, by its _id, even when several url
				// variants are stored.
				cr.update(BOOKMARKS_URI, values, "_id = ?", projection);
			} else {
				// values is still empty here, so insertHistory supplies every column of the new
				// row.
				addHistory(cr, values, real, url);
			}
		}
		catch(IllegalStateException ex) {
			Logger.logException("boatbrowser", "updateVisitedHistory", ex);
		} catch(IllegalArgumentException ex) {
			Logger.logException("boatbrowser", "updateVisitedHistory IllegalArgumentException", ex);
		} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
			if(cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Stores the url a page redirected to in jump_url on the first matching history row and
	 * refreshes its date. When no row matches, or the lookup throws, a new row is inserted that
	 * carries jump_url along with the fields insertHistory adds. Does nothing in private mode.
	 */
	public static final void updateHistoryJumpUrl(ContentResolver cr, String url, String jumpUrl, boolean real) {
		if (BrowserSettings.getInstance().isPrivateMode()) return;
		Logger.e("his", "updateHistoryJumpUrl url = " + url + " jumpUrl = " + jumpUrl);
		
		Cursor cursor = null;
		ContentValues values = new ContentValues();
		values.put("jump_url", jumpUrl);
		
		try {
			cursor = queryHistoryByUrl(cr, url);
			final long date = (new Date()).getTime();
			if(cursor != null && cursor.moveToFirst()) {
				values.put("date", Long.valueOf(date));
				String[] projection = new String[1];
				projection[0] = Integer.valueOf(cursor.getInt(0)).toString();
				cr.update(BOOKMARKS_URI, values, "_id = ?", projection);
			} else {
				addHistory(cr, values, real, url);
			}
		}
		catch (Exception e) {
			addHistory(cr, values, real, url);
		} 
		
		if(cursor != null) {
			cursor.close();
		}
	}
	
	/**
	 * Holds the class lock so this insert cannot interleave with other history inserts;
	 * insertHistory takes the same lock again, which Java allows because monitors are reentrant.
	 */
	public static final void addHistory(ContentResolver cr, ContentValues values, boolean real, String url) {
		synchronized(BookmarkContract.class) {
			insertHistory(cr, values, real, url, null);
		}
	}
	
	/**
	 * Trims old history, then inserts a row built on top of the caller's values, which are
	 * modified in place. With a title, visits is 0. With no title and real false, visits is 0 and
	 * user_entered is 1. With no title and real true, visits is 1 and the url doubles as the
	 * title. Rows added here always have bookmark 0, folder 0 and order_number -1.
	 */
	public static final void insertHistory(ContentResolver cr, ContentValues values, 
			boolean real, String url, String title) {
		synchronized (BookmarkContract.class) {
			final BrowserSettings b = BrowserSettings.getInstance();
			if (b.isPrivateMode()) return;
			
			Logger.e("boatbrowser", "addHistory url = " + url);
			
			// Trimming before the insert keeps non-bookmark rows from passing 250: at 249 rows the
			// insert makes 250, and at 250 rows five are removed first so the insert makes 246.
			truncateHistory(cr);
			
			int userEntered = 0;
			int visits = 1;
			
			if (title != null) {
				visits = 0;
			} else if(!real) {
				visits = 0;
				userEntered = 1;
			}
			final long date = (new Date()).getTime();
			
			values.put("url", url);
			values.put("visits", Integer.valueOf(visits));
			values.put("date", Long.valueOf(date));
			values.put("bookmark", Integer.valueOf(0));
			if (title == null) {
				values.put("title", url);
			} else {
				values.put("title", title);
			}
			values.put("created", Integer.valueOf(0));
			values.put("user_entered", Integer.valueOf(userEntered));
			values.put("folder", Integer.valueOf(0));
			values.put("is_folder", Integer.valueOf(0));
			values.put("order_number", Integer.valueOf(-1));
			cr.insert(BOOKMARKS_URI, values);
		}
	}
	
	/**
	 * Returns the url of every row with visits > 0, bookmarks included. The array is sized from
	 * getCount before iterating, and any exception yields an empty array rather than null.
	 */
	public static final String[] getVisitedHistory(ContentResolver cr) {
		Cursor cursor = null;
		String visited[];
		try {
			String projection[];
			projection = new String[1];
			projection[0] = "url";
			cursor = cr.query(BOOKMARKS_URI, projection, "visits > 0", null, null);
			visited = new String[cursor.getCount()];
			for (int i = 0; cursor.moveToNext(); i++) {
				visited[i] = cursor.getString(0);
			}
		} catch(Exception ex) {
			 Logger.logException("boatbrowser", "getVisitedHistory", ex);
			 visited = new String[0];
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return visited;
	}
	
	/**
	 * Reads non-bookmark rows sorted by date ascending, so the cursor starts at the oldest entry.
	 * When there are 250 or more, it deletes the first five one at a time by _id.
	 */
	public static final void truncateHistory(ContentResolver cr) {
		
		int MAX_HISTORY_COUNT = 250;
		int LESS_HISTORY_COUNT = 5;
		Cursor cursor = null;
		try {
			cursor = cr.query(BOOKMARKS_URI, DATE_COLUMNS, "bookmark = 0", null, "date");
			if(cursor != null && cursor.moveToFirst())
			{
				int numRows = cursor.getCount();
				if (numRows >= MAX_HISTORY_COUNT) {
					// Delete some of the oldest history entries
					for (int i = 0; i < LESS_HISTORY_COUNT; i++) {
						int id = cursor.getInt(0);
						cr.delete(BOOKMARKS_URI, "_id = " + id,	null);
						if (!cursor.moveToNext()) {
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			Logger.logException("boatbrowser", "truncateHistory", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * A null where clause makes deleteHistoryWhere act on every row.
	 */
	public static final void clearHistory(ContentResolver cr) {
		deleteHistoryWhere(cr, null);
	}
	
	/**
	 * Works in two passes over the rows matching whereClause. Bookmarks among them keep their rows
	 * but have visits, date and user_entered reset to 0, and non-bookmark rows matching the same
	 * clause are deleted. When the query returns no rows, nothing is updated or deleted.
	 */
	private static final void deleteHistoryWhere(ContentResolver cr, String whereClause) {
		Cursor cursor = null;
		try {
			cursor = cr.query(BOOKMARKS_URI, BookmarkContract.BOOKMARK_COLUMNS,
					whereClause, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				StringBuffer buffer = new StringBuffer();
				boolean first = true;
				do {
					// Index 3 is the bookmark flag in BOOKMARK_COLUMNS.
					boolean isBm = (cursor.getInt(3) == 1);
					if (isBm) {                        
						if (first) {
							first = false;
						} else {
							buffer.append(" OR ");
						}
						// Builds an id list such as ( _id = 3 ) OR ( _id = 7 ) for the update
						// below; first stays true until a bookmark is seen.
						buffer.append("( _id = ");
						buffer.append(cursor.getInt(0));
						buffer.append(" )");
					}
				} while (cursor.moveToNext());

				if (!first) {
					// Bookmarks are kept; only their visit data is reset
					ContentValues values = new ContentValues();
					values.put("visits", Integer.valueOf(0));
					values.put("date", Integer.valueOf(0));
					values.put("user_entered", Integer.valueOf(0));

					try {
						cr.update(BOOKMARKS_URI, values, buffer.toString(), null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Restricting the delete to bookmark = 0 keeps the bookmark rows just reset; for
				// example, whereClause date < 2000 becomes bookmark = 0 AND date < 2000.
				String finalWhere = "bookmark = 0";
				if (whereClause != null) {
					finalWhere += " AND " + whereClause;
				}
				
				try {
					cr.delete(BOOKMARKS_URI, finalWhere, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			Logger.logException("boatbrowser", "deleteHistoryWhere", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * -1 marks an open end of a half-open date range. Both -1 clears everything, begin -1 deletes
	 * rows before end, and end -1 deletes rows from begin on. For begin 1000 and end 2000 the
	 * clause is date >= 1000 AND date < 2000, so a row dated 2000 is kept.
	 */
	public static final void deleteHistoryBetween(ContentResolver cr, long begin, long end) {
		StringBuilder where = new StringBuilder();
		
		if (-1 == begin) {
			if (-1 == end) {
				clearHistory(cr);
				return;
			}
			where.append( "date < " + Long.toString(end) );
		} else if (-1 == end) {
			where.append( "date >= " + Long.toString(begin) );
		} else {
			where.append( "date >= " + Long.toString(begin) );
			where.append(" AND ");
			where.append( "date < " + Long.toString(end) ); 
		}
		
		deleteHistoryWhere(cr, where.toString());
		
	}
	
	/**
	 * Escapes the url and matches it exactly, without the variant expansion that
	 * buildUrlWhereClause does.
	 */
	public static final void deleteHistoryByUrl(ContentResolver cr, String url) {
		StringBuilder selection = new StringBuilder( "url = ");
    	DatabaseUtils.appendEscapedSQLString(selection, url);
    	deleteHistoryWhere(cr, selection.toString());
	}
	
	/**
	 * Counts uses of a search string. A new string is inserted with count 0, and each repeat
	 * raises the count by one and refreshes the date, so the third use leaves count 2. The match
	 * is exact, through a bound argument. Does nothing in private mode.
	 */
	public static final void addSearchUrl(ContentResolver cr, String search) {
		final BrowserSettings b = BrowserSettings.getInstance();
		if (b.isPrivateMode()) return;
		
		Cursor cursor = null;
		String args[] = new String[1];
		args[0] = search;
		try {
			cursor = cr.query(SEARCHES_URI, SEARCH_COLUMNS, "search = ?", args, null);
			final long now = (new Date()).getTime();
			ContentValues values = new ContentValues();
			values.put("search", search);
			values.put("date", Long.valueOf(now));
			if (cursor != null && cursor.moveToFirst()) {
				int id = cursor.getInt(0);
				int count = cursor.getInt(2);
				values.put("count", Integer.valueOf(count + 1));
				String query = "_id = " + id;
				cr.update(SEARCHES_URI, values, query, null);
			} else {
				values.put("count", Integer.valueOf(0));
				cr.insert(SEARCHES_URI, values);
			}
		} catch (Exception ex) {
			Logger.logException("boatbrowser", "addSearchUrl", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Deletes every search row; failures are logged and ignored.
	 */
	public static final void clearSearches(ContentResolver cr) {
		try {
			cr.delete(SEARCHES_URI, null, null);
		} catch (Exception ex) {
			Logger.logException("boatbrowser", "clearSearches", ex);
		}
	}
	
	/**
	 * Returns visible dials (type 0, the DIAL_VISIBLE_NORMAL value) in position order, with limit
	 * passed to the provider as a query parameter; returns null if the query throws.
	 */
	public static Cursor getSpeedDials(ContentResolver cr, int limit) {
		Uri.Builder builder = SPEED_DIALS_URI.buildUpon();
		String str = "" + limit;
		builder.appendQueryParameter("limit", str);

		Cursor ret = null;
		try {
			ret = cr.query(builder.build(), SPEED_DIAL_COLUMNS, "type = 0", null, "order_number ASC");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Queries a single dial by appending id to the table uri.
	 */
	public static Cursor getSpeedDial(ContentResolver cr, long id) {
		Uri uri = ContentUris.withAppendedId(SPEED_DIALS_URI, id);
		Cursor ret = null;
		try {
			ret = cr.query(uri, SPEED_DIAL_COLUMNS, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Finds dials whose url matches any variant from buildUrlWhereClause; returns null if the
	 * query throws.
	 */
	public static Cursor querySpeedDials(ContentResolver cr, String url) {
		Cursor ret = null;
		try {
			String where = buildUrlWhereClause(url);
			ret = cr.query(SPEED_DIALS_URI, BookmarkContract.SPEED_DIAL_COLUMNS, where, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Reads visits at index 4 and writes it back plus one with a fresh date; an unknown id finds
	 * no row and changes nothing. Update exceptions are not caught here.
	 */
	public static void incrementSpeedDialVisits(ContentResolver cr, long id) {
		Cursor cursor = getSpeedDial(cr, id);
		if (cursor != null && cursor.moveToFirst()) {
			int visits = cursor.getInt(4);
			ContentValues values = new ContentValues();
			values.put("date", Long.valueOf( (new Date()).getTime()) );
			values.put("visits", Integer.valueOf(visits + 1));
			cr.update(SPEED_DIALS_URI, values, "_id = " + id, null);
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Moves a dial to position order and refreshes its date; other dials keep their positions, and
	 * findEmptySpeedDialBin treats a position as taken if any dial holds it.
	 */
	public static void setSpeedDialOrder(ContentResolver cr, long id, int order) {
		ContentValues values = new ContentValues();
		values.put("date", Long.valueOf( (new Date()).getTime()) );
		values.put("order_number", Integer.valueOf(order));
		cr.update(SPEED_DIALS_URI, values, "_id = " + id, null);
	}

	/**
	 * The bitmap is stored as the byte array that AppUtils.bitmapToBytes returns, and the date is
	 * refreshed.
	 */
	public static void setSpeedDialThumbnail(ContentResolver cr, long id, Bitmap bitmap) {
		ContentValues values = new ContentValues();
		values.put("date", Long.valueOf( (new Date()).getTime()) );
		byte[] data = AppUtils.bitmapToBytes(bitmap);
		values.put("thumbnail", data);
		cr.update(SPEED_DIALS_URI, values, "_id = " + id, null);
	}

	public static void setSpeedDialTitle(ContentResolver cr, long id, String title) {
		ContentValues values = new ContentValues();
		values.put("date", Long.valueOf( (new Date()).getTime()) );
		values.put("title", title);
		cr.update(SPEED_DIALS_URI, values, "_id = " + id, null);
	}

	/**
	 * Does the same as updateSpeedDial and also replaces the thumbnail; an empty url makes the
	 * call a no-op.
	 */
	public static void updateSpeedDialWithThumbnail(ContentResolver cr, 
			long id, String url, String title, Bitmap bitmap, int order) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		
		if (title == null) {
			title = url;
		}

		ContentValues values = new ContentValues();
		final long date = (new Date()).getTime();
		values.put("url", url);
		values.put("title", title);
		values.put("date", Long.valueOf(date));
		byte[] data = AppUtils.bitmapToBytes(bitmap);
		values.put("thumbnail", data);
		cr.update(SPEED_DIALS_URI, values, "_id = " + id, null);
	}

	/**
	 * Rewrites the url and title of one dial, using the url as the title when title is null; an
	 * empty or null url returns without writing.
	 */
	public static void updateSpeedDial(ContentResolver cr, long id, String url, String title, int order) {
		if (TextUtils.isEmpty(url)) {
			return;
		}

		if (title == null) {
			title = url;
		}

		ContentValues values = new ContentValues();
		final long date = (new Date()).getTime();
		values.put("url", url);
		values.put("title", title);
		values.put("date", Long.valueOf(date));
		cr.update(SPEED_DIALS_URI, values, "_id = " + id, null);
	}

	/**
	 * Inserts a visible dial (type 0) outside any folder (folder -1) at position order with zero
	 * visits, using the url as the title when none is given. Returns the dial's content uri
	 * rebuilt from the parsed id, or null, after logging the inputs, when the insert or id parsing
	 * throws.
	 */
	public static Uri addSpeedDial(ContentResolver cr, String url, String title, int order) {
		long id = -1;
		Uri uri = null;
		long date = (new Date()).getTime();
		ContentValues values = new ContentValues();
		
		if(title == null) {
			title = url;
		}
		
		try {
			values.put("url", url);
			values.put("title", title);
			values.put("created", Long.valueOf(date));
			values.put("folder", Integer.valueOf(-1));
			values.put("is_folder", Integer.valueOf(0));
			values.put("visits", Integer.valueOf(0));
			values.put("type", Integer.valueOf(0));
			values.put("order_number", Integer.valueOf(order));
			uri = cr.insert(SPEED_DIALS_URI, values);
			id = ContentUris.parseId(uri);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		if(id != -1) {
			uri = ContentUris.withAppendedId(SPEED_DIALS_URI, id);
		} else {
			uri = null;
			Logger.log("boatbrowser", "add speedial failed, pos=" + order);
			Logger.log("boatbrowser", "add speedial failed, url=" + url);
			Logger.log("boatbrowser", "add speedial failed, title=" + title);
		}
		return uri;
	}

	/**
	 * Deletes the dial through its id uri and reports whether any row was removed; an exception
	 * counts as nothing deleted.
	 */
	public static boolean deleteSpeedDial(ContentResolver cr, long id) {
		int people = 0;
		Uri uri = ContentUris.withAppendedId(SPEED_DIALS_URI, id);
		try {
			people = cr.delete(uri, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return people > 0;
	}

	/**
	 * Counts visible dials up to the maximum. When the query returns null the count falls back to
	 * the maximum, so canAddSpeedDial then reports no space.
	 */
	public static int getSpeedDialCount(BaseActivity act) {
		int maxSpeedDials = getMaxSpeedDials(act);
		Cursor cursor = getSpeedDials(act.getContentResolver(), maxSpeedDials);
		int ret = maxSpeedDials;
		if (cursor != null) {
			ret = cursor.getCount();
		}

		if (cursor != null) {
			cursor.close();
		}
		return ret;
	}

	/**
	 * Launches the dial editor with the dial's id, grid position, url and title as extras; the
	 * result comes back to act under requestCode.
	 */
	public static void startEditSpeedDial(Activity act, int requestCode, int position,
			long id, String url, String title) {
		Intent intent = new Intent(act, AddSpeedDial.class);
		intent.putExtra("id", id);
		intent.putExtra("position", position);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		act.startActivityForResult(intent, requestCode);
	}

	/**
	 * count must be below the maximum: 102 allows one more dial and 103 does not.
	 */
	public static boolean canAddSpeedDial(BaseActivity act, int count) {
		return count < getMaxSpeedDials(act);
	}

	/**
	 * Fixed at 103 whatever act is, which is why findEmptySpeedDialBin can pass null.
	 */
	public static int getMaxSpeedDials(BaseActivity act) {
		return 103;
	}
	
	/**
	 * Returns all rows bound to one gesture_id, or null if the query throws.
	 */
	public static Cursor getGestureActions(ContentResolver cr, int id) {
		Cursor cursor = null;
		try {
			cursor = cr.query(GESTURES_URI, GESTURE_COLUMNS, "gesture_id=" + id, null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cursor;
	}
	
	/**
	 * Stores a gesture-to-action binding with date and created set to the same moment. Returns the
	 * provider's uri for the new row, or null if the insert throws.
	 */
	public static Uri addGesture(ContentResolver cr, int gestureId, int actionId, String url, int type, float threshold) {
		Uri uri = null;
		try {
			ContentValues values = new ContentValues();
			values.put("gesture_id", Integer.valueOf(gestureId));
			values.put("action_id", Integer.valueOf(actionId));
			values.put("url", url);
			values.put("type", Integer.valueOf(type));
			values.put("threshold", Float.valueOf(threshold));
			final long now = (new Date()).getTime();
			values.put("date", Long.valueOf(now));
			values.put("created", Long.valueOf(now));
			uri = cr.insert(GESTURES_URI, values);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return uri;
	}

	/**
	 * Removes every row for the gesture_id and reports whether at least one existed.
	 */
	public static boolean deleteGesture(ContentResolver cr, int id) {
		int count = 0;
		try {
			final String where = "gesture_id = " + id;
			count = cr.delete(GESTURES_URI, where, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return count > 0;
	}

	/**
	 * Sets threshold on all rows of the gesture and returns how many were updated, or 0 on
	 * failure.
	 */
	public static int updateGestureThreshold(ContentResolver cr, long gestureId, float threshold) {
		final long now = (new Date()).getTime();
		ContentValues values = new ContentValues();
		values.put("date", Long.valueOf(now));
		values.put("threshold", Float.valueOf(threshold));

		int count = 0;
		try {
			final String where = "gesture_id = " + gestureId;
			count = cr.update(GESTURES_URI, values, where, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return count;
	}
	
	public static boolean isThemesUrl(String url) {
		return !TextUtils.isEmpty(url) && "boat://themes".equalsIgnoreCase(url);
	}
	
	public static boolean isBookmarksUrl(String url) {
		return !TextUtils.isEmpty(url) && "boat://bookmarks".equalsIgnoreCase(url);
	}
	
	public static boolean isHistoryUrl(String url) {
		return !TextUtils.isEmpty(url) && "boat://history".equalsIgnoreCase(url);
	}
	
	public static boolean isAppCenterUrl(String url) {
		return !TextUtils.isEmpty(url) && "boat://appcenter".equalsIgnoreCase(url);
	}
	
	/**
	 * Appends the app's version code and a pro flag, 1 when unlocked and 0 otherwise, as query
	 * parameters.
	 */
	public static String getVendorAppsUrl(Context context) {
		return "http://www.mobile-apps.example/apps/mini?version=" 
		+ String.valueOf(AppUtils.getVersionCode(context))
		+ "&pro=" + (Browser.isProUnlocked() ? "1" : "0");
	}
	
	public static boolean isGestureUrl(String url) {
		return !TextUtils.isEmpty(url) && "boat://gesture".equalsIgnoreCase(url);
	}
	
	/**
	 * Substring match, so any url containing the vendor host qualifies, wherever the host appears
	 * in it.
	 */
	public static boolean isVendorSiteUrl(String url) {
		return TextUtils.isEmpty(url) ? false : url.contains("mobile-apps.example");
	}
	
	public static boolean isTaobaoAffiliateLinkOne(String url) {
		return TextUtils.isEmpty(url) ? false : url.equals("http://r.m.taobao.com/m3?p=YOUR_AFFILIATE_ID_1&c=1058");
	}
	
	public static boolean isTaobaoAffiliateLinkTwo(String url) {
		return TextUtils.isEmpty(url) ? false : url.equals("http://r.m.taobao.com/m3?p=YOUR_AFFILIATE_ID_2&c=1001");
	}
	
	/**
	 * Tries each internal page check in turn and handles the first match inside the app: themes,
	 * bookmarks, history, the app center, or the gesture screen, which also logs an analytics
	 * event. Returns true when one matched and false for any other url.
	 */
	public static boolean openBoatLink(BrowserActivity act, String url) {
		boolean ret = false;
		Logger.e("boatbrowser", "openBoatLink url = " + url);
		if(isThemesUrl(url)) {
			act.showThemes();
			ret = true;
		}
		else if(isBookmarksUrl(url)) {
			act.showBookmarks();
			ret = true;
		}
		else if(isHistoryUrl(url)) {
			act.showHistory();
			ret = true;
		}
		else if(isAppCenterUrl(url)) {
			AppUtils.openAppCenter(act, "speedial");
			ret = true;
		}
		else if(isGestureUrl(url)) {
			act.startActivity(new Intent(act, GestureActivity.class));
			
			Analytics.logEvent(act, "whatsnew_gesture");
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Prefix match on one fixed scheme and host, so the https form of the same host does not
	 * match.
	 */
	public static boolean isAskSearchUrl(String url) {
		return !TextUtils.isEmpty(url) && url.startsWith("http://www1.search.ask.com");
	}

	public static boolean isHomeAlias(String url) {
		return UrlUtils.isHomeUrl(url);
	}

	public static String getHomeUrl(Context context) {
		return BrowserSettings.getInstance().getHomepage();
	}

	/** A page of the Play store's web site. */
	public static boolean isMarketPage(String url) {
		return !TextUtils.isEmpty(url) && (url.contains("://play.google.com/") || url.contains("://market.android.com/"));
	}

	public static boolean isTaobaoUrl(String url) {
		return isTaobaoAffiliateLinkOne(url);
	}

	public static boolean isTmallUrl(String url) {
		return isTaobaoAffiliateLinkTwo(url);
	}

	/** Default bookmarks that the provider does not keep: empty and browser-internal urls. */
	public static boolean isExcluded(String url) {
		return UrlUtils.isSpecialUrl(url);
	}

	/** The first speed-dial position not in use, or INVALID_ID when all are taken. */
	public static int findEmptySpeedDialBin(Context context) {
		// Marks each position held by a visible dial, ignoring orders outside 0 to max-1 such as
		// -1. With dials at 0, 1 and 3 the scan below returns 2.
		final int max = getMaxSpeedDials(null);
		boolean[] used = new boolean[max];
		Cursor cursor = getSpeedDials(context.getContentResolver(), max);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int order = cursor.getInt(10);
				if (order >= 0 && order < max) used[order] = true;
			}
			cursor.close();
		}
		for (int i = 0; i < max; i++) {
			if (!used[i]) return i;
		}
		return INVALID_ID;
	}

	/**
	 * True for any position findEmptySpeedDialBin returns other than INVALID_ID.
	 */
	public static boolean hasSpeedDialSpace(Context context, int bin) {
		return bin != INVALID_ID;
	}

	public static Uri addSpeedDial(Context context, int folder, int order, int type, String url, String title) {
		return addSpeedDial(context.getContentResolver(), url, title, order);
	}

	/**
	 * Alias of queryHistoryByUrl, with the same variant matching and null on failure.
	 */
	public static Cursor queryHistory(ContentResolver cr, String url) {
		return queryHistoryByUrl(cr, url);
	}

	public static void addSearch(ContentResolver cr, String search) {
		addSearchUrl(cr, search);
	}

	public static void updateRedirectHistory(ContentResolver cr, String url, String jumpUrl, boolean real) {
		updateHistoryJumpUrl(cr, url, jumpUrl, real);
	}

	/**
	 * Uses the same -1 open-end convention as deleteHistoryBetween.
	 */
	public static void deleteHistory(ContentResolver cr, long begin, long end) {
		deleteHistoryBetween(cr, begin, end);
	}

	public static Cursor querySpeedials(ContentResolver cr, int limit) {
		return getSpeedDials(cr, limit);
	}

	public static void updateSpeedialVisit(ContentResolver cr, long id) {
		incrementSpeedDialVisits(cr, id);
	}

	/**
	 * Alias of setSpeedDialOrder, which also refreshes the dial's date.
	 */
	public static void updateSpeedialPosition(ContentResolver cr, long id, int order) {
		setSpeedDialOrder(cr, id, order);
	}

	public static void startSpeedialEditor(Activity act, int requestCode, int position, long id, String url, String title) {
		startEditSpeedDial(act, requestCode, position, id, url, title);
	}

	/**
	 * Returns false when the url is not one of the internal page links.
	 */
	public static boolean handleSpecialUrl(BrowserActivity act, String url) {
		return openBoatLink(act, url);
	}

	public static void sharePage(Context context, String url, String subject, String title) {
		shareWithSubject(context, url, subject, title);
	}

	/**
	 * Shares the text with an empty subject.
	 */
	public static void shareText(Context context, String text, String title) {
		share(context, text, title);
	}

	public static int getMaxSpeedialCount(BaseActivity act) {
		return getMaxSpeedDials(act);
	}

	public static boolean deleteSpeedial(ContentResolver cr, long id) {
		return deleteSpeedDial(cr, id);
	}
}
