/*
 * Lets the user type or pick the web address a new gesture should open, then hands it to
 * CreateGestureActivity. Matching entries come from the bookmarks content provider. They are shown
 * from a single cursor shared by the list adapter, item clicks and the query code. Each text
 * change cancels the pending lookup and schedules a new one on a Handler after TYPE_UPDATE_DELAY,
 * so a burst of typing runs one query. Done or Enter checks that the field is not blank before
 * moving on, and the left button cancels with RESULT_CANCELED.
 */
package com.fenronia.browser.gesture;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenronia.browser.BaseBarActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.theme.Theme;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.view.AddSdEditText;
import com.fenronia.browser.view.DFEditText;

public class GetGestureForUrlActivity extends BaseBarActivity implements
		AdapterView.OnItemClickListener, DFEditText.TextChangeListener {

	private LinearLayout rootView;

	private LinearLayout container;

	private AddSdEditText urlEditText;

	private TextView suggestionSeparator;

	private ListView suggestionList;

	/** Gesture 的 id */
	private int gestureId;

	private Cursor suggestionCursor;

	/**
	 * Fallback column positions, used only if the first query in initSuggestions returned no
	 * cursor. Otherwise they are replaced by the positions of suggest_text_1 and suggest_text_2.
	 */
	private int titleColumnIndex = 3;

	private int urlColumnIndex = 4;

	private SuggestionAdapter suggestionAdapter;

	private Drawable clockIcon;

	private int itemTitleColor;

	@Override
	public void initContent() {
		super.initContent();

		Intent intent = getIntent();
		// Id of the gesture being created, or 0 when the extra is absent. openCreateGesture also
		// derives the action id from it.
		gestureId = intent.getIntExtra("gesture_id", 0);
		// initUrlBar runs first because it sets urlEditText, which the listener call below needs.
		initUrlBar();
		initSeparator();
		initSuggestions();

		// 按钮
		setButtons(R.string.back, true, R.string.done, true);

		// 标题
		setTitleRes(R.string.gesture_create_url);

		// 监听 url 的变化
		urlEditText.setEditTextChangeListener(this);

		// 不要获得焦点
		urlEditText.clearFocus();
	}

	private void initUrlBar() {
		if (rootView == null) {
			rootView = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.gesture_for_url, null);
			container = (LinearLayout) rootView.findViewById(R.id.container);
			urlEditText = (AddSdEditText) container.findViewById(R.id.url);
			content.addView(rootView, -1, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			applyUrlTheme(ThemeManager.getInstance().getCurrentTheme());
		}
	}

	private void applyUrlTheme(Theme theme) {
		if (rootView != null) {
			applyUrlStyle(theme);
		}
	}

	private void applyUrlStyle(Theme theme) {
		if (urlEditText != null) {
			urlEditText.setBackgroundDrawable(theme
					.getDrawable(R.drawable.bg_bookmark_content_editbox));

			int color;
			color = theme.getColor(R.color.cl_bookmark_content_editbox_text);
			urlEditText.setTextColor(color);

			color = theme.getColor(R.color.cl_bookmark_content_editbox_highlight);
			urlEditText.setHighlightColor(color);
		}
	}

	private void initSeparator() {
		if (suggestionSeparator == null) {
			suggestionSeparator = (TextView) findViewById(R.id.sug_sep);

			applySeparatorTheme(ThemeManager.getInstance().getCurrentTheme());
		}
	}

	private void applySeparatorTheme(Theme theme) {
		if (suggestionSeparator != null) {
			suggestionSeparator.setTextColor(theme
					.getColor(R.color.cl_addspeedial_sep_text));

			suggestionSeparator.setBackgroundDrawable(theme
					.getDrawable(R.drawable.bg_addspeedial_sep));
		}
	}

	private void initSuggestions() {
		if (suggestionAdapter == null) {
			suggestionAdapter = new SuggestionAdapter(this);
			// 查询书签
			querySuggestions("");
			if (suggestionCursor != null) {
				// 将列置位
				titleColumnIndex = suggestionCursor
						.getColumnIndex("suggest_text_1");
				urlColumnIndex = suggestionCursor
						.getColumnIndex("suggest_text_2");
			}
		}
		if (suggestionList == null) {
			suggestionList = (ListView) findViewById(R.id.sug_list);
			suggestionList.setOnItemClickListener(this);
			suggestionList.setAdapter(suggestionAdapter);

			applySuggestionTheme(ThemeManager.getInstance().getCurrentTheme());
		}
	}

	private void applySuggestionTheme(Theme theme) {
		if (suggestionList != null) {
			suggestionList.setDivider(theme
					.getDrawable(R.drawable.di_base_content_list));

			suggestionList.setSelector(theme
					.getDrawable(R.drawable.sl_base_content_list));

			int color;
			color = theme.getColor(R.color.cl_base_content_list_cache_hint);
			suggestionList.setCacheColorHint(color);

			// Kept in a field because item views read it each time they are bound, not when the
			// theme changes.
			itemTitleColor = theme
					.getColor(R.color.cl_base_content_list_item_title);
		}
	}

	@Override
	public void applyTheme(Theme theme) {
		super.applyTheme(theme);

		// Stored before the sub-appliers run. List items pick it up the next time bindItemView
		// fills them.
		clockIcon = theme
				.getDrawable(R.drawable.ic_history_content_list_item_clock);

		applyUrlTheme(theme);
		applySuggestionTheme(theme);
		applySeparatorTheme(theme);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (suggestionList != null) {
			suggestionList.setAdapter(null);
		}
		// Pending queries are dropped before the cursor closes, so none runs against a destroyed
		// screen.
		handler.removeMessages(SUGGEST_MESSAGE);
		closeCursor();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		// Enter is handled only on key up and only while the URL field has focus. That event is
		// consumed even when validation fails, so it never reaches the default handling.
		if (KeyEvent.KEYCODE_ENTER == event.getKeyCode()
				&& KeyEvent.ACTION_UP == event.getAction()) {
			if (urlEditText != null && urlEditText.hasFocus()) {
				if (validateUrl()) {
					openCreateGesture();
				}
			} else {
				handled = super.dispatchKeyEvent(event);
			}
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// 移到选中的一项，并将其 URL 填入输入框
		suggestionCursor.moveToPosition(position);
		// The list position maps one-to-one to cursor rows because the adapter's count is the
		// cursor's count.
		String title = suggestionCursor.getString(titleColumnIndex);
		AppUtils.trackTitle(title);
		String url = suggestionCursor.getString(urlColumnIndex);

		// Set without the change listener, so picking a suggestion does not trigger another query.
		setUrlTextSilently(url);
		// The field now holds text, so any earlier empty-field error is removed.
		clearUrlError();

		// 丢掉焦点
		container.requestFocus();

		// 隐藏
		hideKeyboard();
	}

	private void cancelAndFinish() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/** 打开创建手势窗口 */
	private void openCreateGesture() {
		// Trimmed before fixUrl. The same value is sent as both the URL and the label.
		String url = AppUtils.fixUrl(
				urlEditText.getText().toString().trim());

		Intent intent = new Intent(this, CreateGestureActivity.class);

		// 传入参数
		intent.putExtra("gesture_url", url);

		intent.putExtra("gesture_id", gestureId);
		intent.putExtra("gesture_label", url);

		// 这里，ActionId 默认为 id + 300000
		int actionId = gestureId + 300000;
		// Example: gesture id 7 sends action 300007, which normalizeType places in the 300000
		// range.
		intent.putExtra("action_id", actionId);

		// This screen is finished before the next one starts, so it is not left beneath
		// CreateGestureActivity.
		finish();
		startActivity(intent);
	}

	/**
	 * 验证输入的 URL 是否合法
	 * 
	 * @return 若是合法，则返回 true，否则返回 false
	 */
	private boolean validateUrl() {
		Resources res = getResources();
		boolean data = true;

		// Whitespace alone counts as empty. The error is shown on the field, and focus moves there
		// so the user can correct it.
		if (urlEditText.getText().toString().trim().length() == 0) {
			urlEditText.setError(res.getString(R.string.url_empty));
			urlEditText.requestFocus();
			data = false;
		}

		return data;
	}

	/**
	 * 清除输入框的错误信息
	 */
	private void clearUrlError() {
		// An empty field keeps its error, so the error is cleared only once some text is present.
		if (urlEditText.getText().toString().trim().length() != 0) {
			urlEditText.setError(null);
		}
	}

	/** 适配器，从 Cursor 中读取数据实现 */
	private class SuggestionAdapter extends BaseAdapter {
		/**
		 * Item views are inflated from sd_add_url_list_item and recycled through convertView.
		 */
		LayoutInflater inflater;

		public SuggestionAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// With no cursor the list is empty. The count follows whatever cursor querySuggestions
			// last stored, after notifyDataSetChanged.
			return suggestionCursor == null ? 0 : suggestionCursor.getCount();
		}

		@Override
		public Object getItem(int position) {
			// Rows are read straight from the cursor by position, so no item object or stable id
			// is given.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.sd_add_url_list_item, parent, false);
			}

			bindItemView(position, convertView);
			return convertView;
		}

		/**
		 * Moves the shared cursor to the row, then fills the title and url text with the theme's
		 * title color and the clock icon current at bind time.
		 */
		private void bindItemView(final int position, final View view) {
			// 从指针中取出相关的数据，填入到 View 中
			suggestionCursor.moveToPosition(position);
			ImageView imageView = (ImageView) view
					.findViewById(R.id.sd_item_icon);
			TextView titleView = (TextView) view
					.findViewById(R.id.sd_item_title);
			TextView urlView = (TextView) view.findViewById(R.id.sd_item_url);

			final String title = suggestionCursor.getString(titleColumnIndex);
			final String url = suggestionCursor.getString(urlColumnIndex);

			titleView.setText(title);
			titleView.setTextColor(itemTitleColor);

			urlView.setText(url);
			urlView.setTextColor(itemTitleColor);

			imageView.setImageDrawable(clockIcon);
		}
	}

	@Override
	public void onLeftClick() {
		super.onLeftClick();

		// The left button always cancels, without validation.
		cancelAndFinish();
	}

	@Override
	public void onRightClick() {
		super.onRightClick();

		// Done follows the same path as Enter in dispatchKeyEvent.
		if (validateUrl()) {
			openCreateGesture();
		}
	}

	@Override
	public void onTextChanged2(String text) {
		clearUrlError();

		// Only the latest text keeps a pending message. Two changes within 300 ms drop the first
		// query and run only the second.
		if (handler.hasMessages(SUGGEST_MESSAGE)) {
			handler.removeMessages(SUGGEST_MESSAGE);
		}
		scheduleSuggestQuery(SUGGEST_MESSAGE, text);
	}

	private void setUrlTextSilently(CharSequence text) {
		if (urlEditText != null) {
			urlEditText.setEditTextChangeListener(null);
			urlEditText.setText(text);
			urlEditText.setEditTextChangeListener(this);
		}
	}

	/** 隐藏键盘 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);
	}

	// ----------------------------------------------------
	// 使用 Handler 更新 Suggestion 数据
	// ----------------------------------------------------

	private static final int SUGGEST_MESSAGE = 0;

	/** Delay in milliseconds until a new update are triggered. */
	private static final long TYPE_UPDATE_DELAY = 300;

	/**
	 * Created without an explicit Looper, so it runs on the thread that builds the activity, and
	 * the queries below run there too.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUGGEST_MESSAGE: {
				// 更新 Suggestion 列表的内容
				String keywords = (String) msg.obj;
				// msg.obj carries the field text captured when the message was scheduled.
				querySuggestions(keywords);
				break;
			}
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Always posts a SUGGEST_MESSAGE carrying obj, delayed by TYPE_UPDATE_DELAY milliseconds.
	 */
	private void scheduleSuggestQuery(int what, Object obj) {
		Message msg = handler.obtainMessage(SUGGEST_MESSAGE, obj);
		handler.sendMessageDelayed(msg, TYPE_UPDATE_DELAY);
	}

	/**
	 * A null argument leaves the current cursor in place. The request goes to the provider's
	 * search_suggest_query path with disable_url_format=true. It is restricted to non-folder rows
	 * that are bookmarks or user-entered, with the trimmed text bound to the single url LIKE
	 * placeholder.
	 */
	private void querySuggestions(String url) {
		if (url == null) {
			return;
		}

		Uri.Builder urib = BookmarkContract.BOOKMARKS_URI.buildUpon();

		urib.appendPath("search_suggest_query");
		urib.appendQueryParameter("disable_url_format", "true");

		// 发送查询指令
		closeCursor();
		// The old cursor is already closed, so the adapter is notified below before it binds
		// again. A null result leaves the list empty.
		suggestionCursor = getContentResolver().query(urib.build(),
				null, // 输出的字段（全部输出）
				"url LIKE ?"
						+ " AND (bookmark = 1 or user_entered = 1)"
						+ " AND is_folder = 0", // selection
				new String[] { url.trim() },
				null);
		suggestionAdapter.notifyDataSetChanged();

	}

	/**
	 * 游标关闭处理方法
	 */
	private void closeCursor() {
		if (suggestionCursor != null) {
			// Set to null after closing, so getCount and a later close see no cursor.
			suggestionCursor.close();
			suggestionCursor = null;
		}
	}
}
