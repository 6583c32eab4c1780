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

/**
 * Screen that adds a speed dial (id -1) or edits one. It shows title and URL fields plus a list of
 * bookmarked or typed URLs matching the URL text.
 */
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
   * These default column indexes are kept only when the first query returns a null cursor.
   * Otherwise they are replaced with indexes looked up by name.
   */
  private int titleColumn = 3;
  private int urlColumn = 4;
  /**
   * Message 0 carries the text to query and is posted 300 ms after the latest text change.
   */
  private Handler handler = new Handler()
  {
    @Override
    public void handleMessage(Message paramAnonymousMessage)
    {
      switch (paramAnonymousMessage.what)
      {
      case 0:
        String str = (String)paramAnonymousMessage.obj;
        AddSpeedDial.this.runSuggestionQuery(str);
        break;
      default:
        break;
      }
      super.handleMessage(paramAnonymousMessage);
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
    // A missing position or id defaults to -1, and id -1 means add. searchUrl keeps the incoming
    // URL so save can tell whether it changed.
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
    // The text is set before the listeners are attached, so prefilling the fields does not start a
    // suggestion query.
    this.titleEdit.setText(this.searchTitle);
    this.urlEdit.setText(this.searchUrl);
    this.titleEdit.setEditTextChangeListener(this);
    this.urlEdit.setEditTextChangeListener(this);
  }

  private void initEditor()
  {
    if (this.editorView == null)
    {
      this.editorView = ((LinearLayout)LayoutInflater.from(this).inflate(R.layout.sd_add_url, null));
      this.editorContainer = ((LinearLayout)this.editorView.findViewById(R.id.sd_editor_container));
      this.titleEdit = ((AddSdEditText)this.editorContainer.findViewById(R.id.sd_editor_title));
      this.urlEdit = ((AddSdEditText)this.editorContainer.findViewById(R.id.sd_editor_url));
      // Index -1 appends the view; -1, -1 makes it fill its parent in both directions.
      this.content.addView(this.editorView, -1, new ViewGroup.LayoutParams(-1, -1));
      applyEditorTheme(ThemeManager.getInstance().getCurrentTheme());
    }
  }

  private void applyEditorTheme(Theme paramTheme)
  {
    if (this.editorView != null)
      applyEditorStyle(paramTheme);
  }

  private void applyEditorStyle(Theme paramTheme)
  {
    if ((this.titleEdit == null) || (this.urlEdit == null))
      return;
    this.titleEdit.setBackgroundDrawable(paramTheme.getThemeDrawable(R.drawable.bg_bookmark_content_editbox));
    this.urlEdit.setBackgroundDrawable(paramTheme.getThemeDrawable(R.drawable.bg_bookmark_content_editbox));
    int i = paramTheme.getThemeColor(R.color.cl_bookmark_content_editbox_text);
    this.titleEdit.setTextColor(i);
    this.urlEdit.setTextColor(i);
    int j = paramTheme.getThemeColor(R.color.cl_bookmark_content_editbox_highlight);
    this.titleEdit.setHighlightColor(j);
    this.urlEdit.setHighlightColor(j);
    // Row backgrounds go on the parent layouts and are skipped if either field has no parent.
    LinearLayout localLinearLayout1 = (LinearLayout)this.titleEdit.getParent();
    LinearLayout localLinearLayout2 = (LinearLayout)this.urlEdit.getParent();
    if ((localLinearLayout1 == null) || (localLinearLayout2 == null))
      return;
    Drawable localDrawable1 = paramTheme.getThemeDrawable(R.drawable.bg_bookmark_content_edit_item_first);
    localLinearLayout1.setBackgroundDrawable(localDrawable1);
    Drawable localDrawable2 = paramTheme.getThemeDrawable(R.drawable.bg_bookmark_content_edit_item_last);
    localLinearLayout2.setBackgroundDrawable(localDrawable2);
  }

  private void initSeparator()
  {
    if (this.separatorView == null)
    {
      this.separatorView = ((TextView)findViewById(R.id.sug_sep));
      applySeparatorTheme(ThemeManager.getInstance().getCurrentTheme());
    }
  }

  private void applySeparatorTheme(Theme paramTheme)
  {
    if (this.separatorView != null)
    {
      this.separatorView.setTextColor(paramTheme.getThemeColor(R.color.cl_addspeedial_sep_text));
      this.separatorView.setBackgroundDrawable(paramTheme.getThemeDrawable(R.drawable.bg_addspeedial_sep));
    }
  }

  private void initSuggestions()
  {
    if (this.suggestionAdapter == null)
    {
      this.suggestionAdapter = new SuggestionAdapter(this);
      // The adapter must exist first because the query notifies it. Column indexes come from this
      // first cursor and are reused for every later query. getColumnIndex returns -1 for a missing
      // column.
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

  private void applyListTheme(Theme paramTheme)
  {
    if (this.suggestionList != null)
    {
      this.suggestionList.setDivider(paramTheme.getThemeDrawable(R.drawable.di_base_content_list));
      this.suggestionList.setSelector(paramTheme.getThemeDrawable(R.drawable.sl_base_content_list));
      this.suggestionList.setCacheColorHint(paramTheme.getThemeColor(R.color.cl_base_content_list_cache_hint));
      this.titleColor = paramTheme.getThemeColor(R.color.cl_base_content_list_item_title);
    }
  }

  @Override
  public void applyTheme(Theme paramTheme)
  {
    super.applyTheme(paramTheme);
    this.clockIcon = paramTheme.getThemeDrawable(R.drawable.ic_history_content_list_item_clock);
    applyEditorTheme(paramTheme);
    applyListTheme(paramTheme);
    applySeparatorTheme(paramTheme);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // The adapter is detached before the cursor is closed, because the adapter reads the cursor
    // directly.
    this.handler.removeMessages(0);
    if (this.suggestionList != null)
      this.suggestionList.setAdapter(null);
    closeCursor();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent paramKeyEvent)
  {
    boolean bool = true;
    // Enter released in the URL field saves the speed dial
    if ((66 == paramKeyEvent.getKeyCode()) && (1 == paramKeyEvent.getAction()) && (this.urlEdit != null) && (this.urlEdit.hasFocus()))
    {
      if (validateInputs())
        saveAndClose();
    }
    else
      bool = super.dispatchKeyEvent(paramKeyEvent);
    return bool;
  }

  @Override
  public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    // The list position equals the cursor row because the adapter count is the cursor count.
    this.suggestionCursor.moveToPosition(paramInt);
    String str1 = AppUtils.normalizeTitle(this.suggestionCursor.getString(this.titleColumn));
    String str2 = this.suggestionCursor.getString(this.urlColumn);
    // Silent setters keep this fill-in from posting a new query that would replace the list just
    // picked from.
    setTitleTextSilently(str1);
    setUrlTextSilently(str2);
    clearErrors();
    this.editorContainer.requestFocus();
    hideKeyboard();
  }

  private void cancelAndClose()
  {
    setResult(0);
    finish();
  }

  private void saveAndClose()
  {
    String str1 = this.titleEdit.getText().toString().trim();
    String str2 = AppUtils.normalizeUrl(this.urlEdit.getText().toString().trim());
    // The thumbnail path is taken when the URL changed or no original URL was given, and it passes
    // a null thumbnail.
    boolean bool = (this.searchUrl == null) || (!this.searchUrl.equals(str2));
    saveSpeedDial(this.bookmarkId, this.bookmarkPosition, str2, str1, bool);
    Intent localIntent = new Intent();
    // add_sd is true when bookmarkId equals BookmarkContract.invalidId. The url extra is the URL
    // the screen opened with, not the saved one.
    localIntent.putExtra("add_sd", this.bookmarkId == BookmarkContract.invalidId);
    localIntent.putExtra("url", this.searchUrl);
    setResult(-1, localIntent);
    finish();
  }

  private void saveSpeedDial(long paramLong, int paramInt, String paramString1, String paramString2, boolean paramBoolean)
  {
    // Id -1 inserts at the given position; any other id updates the existing row.
    if (paramLong == -1L)
      BookmarkContract.addSpeedDial(getContentResolver(), paramString1, paramString2, paramInt);
    else if (paramBoolean)
      BookmarkContract.updateSpeedDialWithThumbnail(getContentResolver(), paramLong, paramString1, paramString2, null, paramInt);
    else
      BookmarkContract.updateSpeedDial(getContentResolver(), paramLong, paramString1, paramString2, paramInt);
  }

  /**
   * The title is checked first, so only the first empty field gets the error and focus.
   * Whitespace-only text counts as empty.
   */
  private boolean validateInputs()
  {
    boolean bool = false;
    Resources localResources = getResources();
    if (this.titleEdit.getText().toString().trim().length() == 0)
    {
      this.titleEdit.setError(localResources.getString(R.string.sd_needs_title));
      this.titleEdit.requestFocus();
    }
    else if (this.urlEdit.getText().toString().trim().length() == 0)
    {
      this.urlEdit.setError(localResources.getString(R.string.sd_needs_url));
      this.urlEdit.requestFocus();
    }
    else
      bool = true;
    return bool;
  }

  /**
   * Errors are cleared only on fields that now have text, so an empty field keeps its message.
   */
  private void clearErrors()
  {
    if (this.titleEdit.getText().toString().trim().length() != 0)
      this.titleEdit.setError(null);
    if (this.urlEdit.getText().toString().trim().length() != 0)
      this.urlEdit.setError(null);
  }

  @Override
  public void onTextChanged2(String paramString)
  {
    clearErrors();
    // Dropping the pending message means fast typing runs only one query for the final text. For
    // example, typing "abc" within 300 ms queries only "abc".
    if (this.handler.hasMessages(0))
      this.handler.removeMessages(0);
    postDelayedQuery(0, this.urlEdit.getText().toString());
  }

  // Delays the suggestion query so typing does not trigger one per keystroke
  private void postDelayedQuery(int paramInt, Object paramObject)
  {
    Message localMessage = this.handler.obtainMessage(0, paramObject);
    this.handler.sendMessageDelayed(localMessage, 300L);
  }

  private void runSuggestionQuery(String paramString)
  {
    // Null text does nothing and the previous cursor stays.
    if (paramString != null)
    {
      Uri.Builder localBuilder = BookmarkContract.BOOKMARKS_URI.buildUpon();
      localBuilder.appendPath("search_suggest_query");
      localBuilder.appendQueryParameter("disable_url_format", "true");
      closeCursor();
      // The trimmed text is bound as the LIKE argument with no wildcards added here. query may
      // return null, which the adapter treats as empty.
      this.suggestionCursor = getContentResolver().query(localBuilder.build(), null, "url LIKE ? AND (bookmark = 1 or user_entered = 1) AND is_folder = 0", new String[] { paramString.trim() }, null);
      this.suggestionAdapter.notifyDataSetChanged();
    }
  }

  private void closeCursor()
  {
    if (this.suggestionCursor != null)
    {
      this.suggestionCursor.close();
      this.suggestionCursor = null;
    }
  }

  @Override
  public void onLeftClick()
  {
    super.onLeftClick();
    cancelAndClose();
  }

  @Override
  public void onRightClick()
  {
    super.onRightClick();
    if (validateInputs())
      saveAndClose();
  }

  /**
   * The listener is detached during setText so this change neither clears errors nor posts a
   * query.
   */
  private void setTitleTextSilently(CharSequence paramCharSequence)
  {
    if (this.titleEdit != null)
    {
      this.titleEdit.setEditTextChangeListener(null);
      this.titleEdit.setText(paramCharSequence);
      this.titleEdit.setEditTextChangeListener(this);
    }
  }

  private void setUrlTextSilently(CharSequence paramCharSequence)
  {
    if (this.urlEdit != null)
    {
      this.urlEdit.setEditTextChangeListener(null);
      this.urlEdit.setText(paramCharSequence);
      this.urlEdit.setEditTextChangeListener(this);
    }
  }

  private void hideKeyboard()
  {
    ((InputMethodManager)getSystemService("input_method")).hideSoftInputFromWindow(this.titleEdit.getWindowToken(), 0);
  }

  private class SuggestionAdapter extends BaseAdapter
  {
    LayoutInflater inflater;

    public SuggestionAdapter(Context paramContext)
    {
      this.inflater = ((LayoutInflater)paramContext.getSystemService("layout_inflater"));
    }

    @Override
    public int getCount()
    {
      // A null cursor shows an empty list.
      return AddSpeedDial.this.suggestionCursor == null ? 0 : AddSpeedDial.this.suggestionCursor.getCount();
    }

    @Override
    public Object getItem(int paramInt)
    {
      return null;
    }

    @Override
    public long getItemId(int paramInt)
    {
      return 0L;
    }

    @Override
    public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
    {
      if (paramView == null)
        paramView = this.inflater.inflate(R.layout.sd_add_url_list_item, paramViewGroup, false);
      bindView(paramInt, paramView);
      return paramView;
    }

    private void bindView(int paramInt, View paramView)
    {
      // The cursor is shared with onItemClick, so each reader moves it to its row before reading.
      AddSpeedDial.this.suggestionCursor.moveToPosition(paramInt);
      ImageView localImageView = (ImageView)paramView.findViewById(R.id.sd_item_icon);
      TextView localTextView1 = (TextView)paramView.findViewById(R.id.sd_item_title);
      TextView localTextView2 = (TextView)paramView.findViewById(R.id.sd_item_url);
      String str1 = AddSpeedDial.this.suggestionCursor.getString(AddSpeedDial.this.titleColumn);
      String str2 = AddSpeedDial.this.suggestionCursor.getString(AddSpeedDial.this.urlColumn);
      localTextView1.setText(str1);
      localTextView1.setTextColor(AddSpeedDial.this.titleColor);
      localTextView2.setText(str2);
      localTextView2.setTextColor(AddSpeedDial.this.titleColor);
      localImageView.setImageDrawable(AddSpeedDial.this.clockIcon);
    }
  }
}
