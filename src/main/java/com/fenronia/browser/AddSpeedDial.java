/*
 * Screen for adding a speed dial or editing an existing one, with title and URL fields above a
 * list of bookmarked or user-entered non-folder entries. Intent extras supply the entry id,
 * position, title and URL; an id of -1 means a new entry. Edits to either field schedule a delayed
 * content-provider query through handler, and the resulting cursor feeds SuggestionAdapter;
 * picking a suggestion fills both fields. Saving checks that both fields are non-empty, writes
 * through BookmarkContract and finishes with a result. Theme styling is applied when views are
 * first built and again in applyTheme.
 */
package com.fenronia.browser;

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

import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.theme.Theme;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.view.AddSdEditText;
import com.fenronia.browser.view.DFEditText;

public class AddSpeedDial extends BaseBarActivity
  implements AdapterView.OnItemClickListener, DFEditText.TextChangeListener
{
  private LinearLayout editorView;
  private LinearLayout editorContainer;
  private AddSdEditText titleEdit;
  private AddSdEditText urlEdit;
  private TextView separatorView;
  private ListView suggestionList;
  private SuggestionAdapter suggestionAdapter;
  private Drawable clockIcon;
  private int titleColor;
  private long bookmarkId;
  private int bookmarkPosition;
  private String searchUrl;
  private String searchTitle;
  private Cursor suggestionCursor;
  /**
   * Default column indices, replaced in initSuggestions by the indices looked up on the first
   * cursor when one is returned; getColumnIndex gives -1 for a missing column.
   */
  private int titleColumn = 3;
  private int urlColumn = 4;
  /**
   * Message 0 carries the URL text and runs the suggestion query on the main thread when its delay
   * expires.
   */
  private Handler handler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
      case 0:
        String text = (String)msg.obj;
        AddSpeedDial.this.runSuggestionQuery(text);
        break;
      default:
        break;
      }
      super.handleMessage(msg);
    }
  };

  @Override
  public void initContent()
  {
    super.initContent();
    initEditor();
    initSeparator();
    initSuggestions();
    setButtons(R.string.back, true, R.string.done, true);
    // Missing extras default to -1, so an intent without an id opens the screen in add mode.
    this.bookmarkPosition = getIntent().getIntExtra("position", -1);
    this.bookmarkId = getIntent().getLongExtra("id", -1L);
    this.searchTitle = getIntent().getStringExtra("title");
    if (this.searchTitle != null)
      this.searchTitle = AppUtils.normalizeTitle(this.searchTitle);
    this.searchUrl = getIntent().getStringExtra("url");
    if (this.bookmarkId == -1L)
      setTitleRes(R.string.add);
    else
      setTitleRes(R.string.edit);
    // The text is set before the change listeners are attached, so the initial values do not
    // schedule a query.
    this.titleEdit.setText(this.searchTitle);
    this.urlEdit.setText(this.searchUrl);
    this.titleEdit.setEditTextChangeListener(this);
    this.urlEdit.setEditTextChangeListener(this);
  }

  private void initEditor()
  {
    // The null check makes the editor inflate and join the content view only once.
    if (this.editorView == null)
    {
      this.editorView = ((LinearLayout)LayoutInflater.from(this).inflate(R.layout.sd_add_url, null));
      this.editorContainer = ((LinearLayout)this.editorView.findViewById(R.id.sd_editor_container));
      this.titleEdit = ((AddSdEditText)this.editorContainer.findViewById(R.id.sd_editor_title));
      this.urlEdit = ((AddSdEditText)this.editorContainer.findViewById(R.id.sd_editor_url));
      this.content.addView(this.editorView, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      applyEditorTheme(ThemeManager.getInstance().getCurrentTheme());
    }
  }

  private void applyEditorTheme(Theme theme)
  {
    if (this.editorView != null)
      applyEditorStyle(theme);
  }

  private void applyEditorStyle(Theme theme)
  {
    if ((this.titleEdit == null) || (this.urlEdit == null))
      return;
    this.titleEdit.setBackgroundDrawable(theme.getThemeDrawable(R.drawable.bg_bookmark_content_editbox));
    this.urlEdit.setBackgroundDrawable(theme.getThemeDrawable(R.drawable.bg_bookmark_content_editbox));
    int textColor = theme.getThemeColor(R.color.cl_bookmark_content_editbox_text);
    this.titleEdit.setTextColor(textColor);
    this.urlEdit.setTextColor(textColor);
    int highlightColor = theme.getThemeColor(R.color.cl_bookmark_content_editbox_highlight);
    this.titleEdit.setHighlightColor(highlightColor);
    this.urlEdit.setHighlightColor(highlightColor);
    // The edit fields' parent layouts are styled as the first and last rows of the editor box.
    LinearLayout titleRow = (LinearLayout)this.titleEdit.getParent();
    LinearLayout urlRow = (LinearLayout)this.urlEdit.getParent();
    if ((titleRow == null) || (urlRow == null))
      return;
    Drawable firstRowBg = theme.getThemeDrawable(R.drawable.bg_bookmark_content_edit_item_first);
    titleRow.setBackgroundDrawable(firstRowBg);
    Drawable lastRowBg = theme.getThemeDrawable(R.drawable.bg_bookmark_content_edit_item_last);
    urlRow.setBackgroundDrawable(lastRowBg);
  }

  private void initSeparator()
  {
    if (this.separatorView == null)
    {
      this.separatorView = ((TextView)findViewById(R.id.sug_sep));
      applySeparatorTheme(ThemeManager.getInstance().getCurrentTheme());
    }
  }

  private void applySeparatorTheme(Theme theme)
  {
    if (this.separatorView != null)
    {
      this.separatorView.setTextColor(theme.getThemeColor(R.color.cl_addspeedial_sep_text));
      this.separatorView.setBackgroundDrawable(theme.getThemeDrawable(R.drawable.bg_addspeedial_sep));
    }
  }

  private void initSuggestions()
  {
    if (this.suggestionAdapter == null)
    {
      this.suggestionAdapter = new SuggestionAdapter(this);
      // An empty query loads an initial cursor before the list is attached, so the column indices
      // can be read from it.
      runSuggestionQuery("");
      if (this.suggestionCursor != null)
      {
        this.titleColumn = this.suggestionCursor.getColumnIndex("suggest_text_1");
        this.urlColumn = this.suggestionCursor.getColumnIndex("suggest_text_2");
      }
    }
    if (this.suggestionList == null)
    {
      this.suggestionList = ((ListView)findViewById(R.id.sug_list));
      this.suggestionList.setOnItemClickListener(this);
      this.suggestionList.setAdapter(this.suggestionAdapter);
      applyListTheme(ThemeManager.getInstance().getCurrentTheme());
    }
  }

  private void applyListTheme(Theme theme)
  {
    if (this.suggestionList != null)
    {
      this.suggestionList.setDivider(theme.getThemeDrawable(R.drawable.di_base_content_list));
      this.suggestionList.setSelector(theme.getThemeDrawable(R.drawable.sl_base_content_list));
      this.suggestionList.setCacheColorHint(theme.getThemeColor(R.color.cl_base_content_list_cache_hint));
      this.titleColor = theme.getThemeColor(R.color.cl_base_content_list_item_title);
    }
  }

  @Override
  public void applyTheme(Theme theme)
  {
    super.applyTheme(theme);
    // clockIcon is assigned only here, and bindView draws it on every row.
    this.clockIcon = theme.getThemeDrawable(R.drawable.ic_history_content_list_item_clock);
    applyEditorTheme(theme);
    applyListTheme(theme);
    applySeparatorTheme(theme);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Pending queries are dropped so none runs after destroy; the adapter is detached before the
    // cursor is closed.
    this.handler.removeMessages(0);
    if (this.suggestionList != null)
      this.suggestionList.setAdapter(null);
    closeCursor();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    boolean handled = true;
    // Enter released in the URL field saves the speed dial
    if ((KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction()) && (this.urlEdit != null) && (this.urlEdit.hasFocus()))
    {
      // The Enter release is consumed even when validation fails, so it is not passed on to the
      // field.
      if (validateInputs())
        saveAndClose();
    }
    else
      handled = super.dispatchKeyEvent(event);
    return handled;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // The adapter supplies no items or ids, so the clicked row is read from the cursor by
    // position.
    this.suggestionCursor.moveToPosition(position);
    String title = AppUtils.normalizeTitle(this.suggestionCursor.getString(this.titleColumn));
    String url = this.suggestionCursor.getString(this.urlColumn);
    // The silent setters keep these assignments from scheduling another suggestion query.
    setTitleTextSilently(title);
    setUrlTextSilently(url);
    clearErrors();
    // Focus moves off the fields before the keyboard is hidden.
    this.editorContainer.requestFocus();
    hideKeyboard();
  }

  private void cancelAndClose()
  {
    setResult(RESULT_CANCELED);
    finish();
  }

  private void saveAndClose()
  {
    String title = this.titleEdit.getText().toString().trim();
    String url = AppUtils.normalizeUrl(this.urlEdit.getText().toString().trim());
    // A null original URL counts as changed; for example, opening with a.com and saving b.com
    // gives true, which makes saveSpeedDial update with a null thumbnail.
    boolean urlChanged = (this.searchUrl == null) || (!this.searchUrl.equals(url));
    saveSpeedDial(this.bookmarkId, this.bookmarkPosition, url, title, urlChanged);
    Intent intent = new Intent();
    // The result reports whether the entry was new and the URL the screen was opened with.
    intent.putExtra("add_sd", this.bookmarkId == BookmarkContract.invalidId);
    intent.putExtra("url", this.searchUrl);
    setResult(RESULT_OK, intent);
    finish();
  }

  private void saveSpeedDial(long id, int position, String url, String title, boolean urlChanged)
  {
    // Three cases: id -1 adds a new entry at position; an existing entry whose URL changed is
    // updated with a null thumbnail; otherwise only url, title and position are updated.
    if (id == -1L)
      BookmarkContract.addSpeedDial(getContentResolver(), url, title, position);
    else if (urlChanged)
      BookmarkContract.updateSpeedDialWithThumbnail(getContentResolver(), id, url, title, null, position);
    else
      BookmarkContract.updateSpeedDial(getContentResolver(), id, url, title, position);
  }

  private boolean validateInputs()
  {
    boolean valid = false;
    Resources resources = getResources();
    // Title is checked before URL and checking stops at the first empty field, so only one field
    // shows an error and takes focus at a time; whitespace-only text counts as empty.
    if (this.titleEdit.getText().toString().trim().length() == 0)
    {
      this.titleEdit.setError(resources.getString(R.string.sd_needs_title));
      this.titleEdit.requestFocus();
    }
    else if (this.urlEdit.getText().toString().trim().length() == 0)
    {
      this.urlEdit.setError(resources.getString(R.string.sd_needs_url));
      this.urlEdit.requestFocus();
    }
    else
      valid = true;
    return valid;
  }

  private void clearErrors()
  {
    // Errors are cleared only on fields that now hold non-whitespace text, so an empty field keeps
    // its message.
    if (this.titleEdit.getText().toString().trim().length() != 0)
      this.titleEdit.setError(null);
    if (this.urlEdit.getText().toString().trim().length() != 0)
      this.urlEdit.setError(null);
  }

  @Override
  public void onTextChanged2(String text)
  {
    clearErrors();
    // Any pending query is cancelled before a new one is posted, so typing "a" and then "ab"
    // within 300 ms runs only the query for "ab". A change in either field queries with the URL
    // field's text.
    if (this.handler.hasMessages(0))
      this.handler.removeMessages(0);
    postDelayedQuery(0, this.urlEdit.getText().toString());
  }

  // Delays the suggestion query so typing does not trigger one per keystroke
  private void postDelayedQuery(int what, Object text)
  {
    // Posts message 0 with the text, delivered 300 ms later on the handler.
    Message msg = this.handler.obtainMessage(0, text);
    this.handler.sendMessageDelayed(msg, 300L);
  }

  private void runSuggestionQuery(String text)
  {
    // A null text leaves the current cursor and list unchanged.
    if (text != null)
    {
      Uri.Builder builder = BookmarkContract.BOOKMARKS_URI.buildUpon();
      builder.appendPath("search_suggest_query");
      builder.appendQueryParameter("disable_url_format", "true");
      // The old cursor is closed before the field is replaced; the trimmed text is the only LIKE
      // argument.
      closeCursor();
      this.suggestionCursor = getContentResolver().query(builder.build(), null, "url LIKE ? AND (bookmark = 1 or user_entered = 1) AND is_folder = 0", new String[] { text.trim() }, null);
      // Refreshes the list, whose count and rows read the new cursor directly.
      this.suggestionAdapter.notifyDataSetChanged();
    }
  }

  private void closeCursor()
  {
    if (this.suggestionCursor != null)
    {
      this.suggestionCursor.close();
      // Nulling the field makes the adapter report zero rows.
      this.suggestionCursor = null;
    }
  }

  @Override
  public void onLeftClick()
  {
    super.onLeftClick();
    // Back finishes with RESULT_CANCELED and saves nothing.
    cancelAndClose();
  }

  @Override
  public void onRightClick()
  {
    super.onRightClick();
    // Done saves only when both fields are non-empty; otherwise the error stays shown and the
    // screen stays open.
    if (validateInputs())
      saveAndClose();
  }

  private void setTitleTextSilently(CharSequence text)
  {
    if (this.titleEdit != null)
    {
      // With the listener set to null during setText, this programmatic change is not reported to
      // onTextChanged2.
      this.titleEdit.setEditTextChangeListener(null);
      this.titleEdit.setText(text);
      this.titleEdit.setEditTextChangeListener(this);
    }
  }

  private void setUrlTextSilently(CharSequence text)
  {
    if (this.urlEdit != null)
    {
      this.urlEdit.setEditTextChangeListener(null);
      this.urlEdit.setText(text);
      this.urlEdit.setEditTextChangeListener(this);
    }
  }

  /**
   * Any view's window token identifies the window; the title field's token is used here.
   */
  private void hideKeyboard()
  {
    ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.titleEdit.getWindowToken(), 0);
  }

  /**
   * Reads rows straight from the activity's current cursor and keeps no data of its own.
   */
  private class SuggestionAdapter extends BaseAdapter
  {
    LayoutInflater inflater;

    public SuggestionAdapter(Context context)
    {
      this.inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Override
    public int getCount()
    {
      // Zero rows while there is no cursor, as after closeCursor or when the query returns null.
      return AddSpeedDial.this.suggestionCursor == null ? 0 : AddSpeedDial.this.suggestionCursor.getCount();
    }

    @Override
    public Object getItem(int position)
    {
      // No item objects or ids are provided; onItemClick works from the position alone.
      return null;
    }

    @Override
    public long getItemId(int position)
    {
      return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      // A recycled row view is reused when one is given, and it is always rebound.
      if (convertView == null)
        convertView = this.inflater.inflate(R.layout.sd_add_url_list_item, parent, false);
      bindView(position, convertView);
      return convertView;
    }

    private void bindView(int position, View view)
    {
      // The cursor is moved to the row before reading; titleColor colors both texts and clockIcon
      // is shown on every row.
      AddSpeedDial.this.suggestionCursor.moveToPosition(position);
      ImageView iconView = (ImageView)view.findViewById(R.id.sd_item_icon);
      TextView titleText = (TextView)view.findViewById(R.id.sd_item_title);
      TextView urlText = (TextView)view.findViewById(R.id.sd_item_url);
      String title = AddSpeedDial.this.suggestionCursor.getString(AddSpeedDial.this.titleColumn);
      String url = AddSpeedDial.this.suggestionCursor.getString(AddSpeedDial.this.urlColumn);
      titleText.setText(title);
      titleText.setTextColor(AddSpeedDial.this.titleColor);
      urlText.setText(url);
      urlText.setTextColor(AddSpeedDial.this.titleColor);
      iconView.setImageDrawable(AddSpeedDial.this.clockIcon);
    }
  }
}
