/*
 * Drives the floating window's title bar: the constructor looks up its icons, title text, address
 * field and progress view and attaches the caller's touch, editor and focus listeners to them.
 * switchMode sets icons, heading text and visibility for each numeric mode and attaches a
 * UrlSuggestAdapter to the address field only in mode 1; tapping a suggestion reports its URL
 * through UrlSelectListener. Hiding and showing move the bar by changing its top margin, either in
 * five timed steps run by animHandler or at once through forceShow and forceHide. animationState
 * blocks starting a slide while another is running, and a top margin of zero counts as shown.
 */
package com.fenronia.browser.floating;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenronia.browser.R;
import com.fenronia.browser.suggest.UrlSuggestAdapter;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.view.PageProgressView;

/**
 * 悬浮窗的标题栏。
 * 
 */
public class TitleBar implements AdapterView.OnItemClickListener, UrlSuggestAdapter.SuggestionCallback {
	/**
	 * Message code for one animation step; the direction travels in arg1 and the number of steps
	 * already done in arg2.
	 */
	private static final int MSG_ANIMATE = 3301;
	/**
	 * Delay in milliseconds between steps; the first step runs at once and four delayed steps
	 * follow, so a full slide spans about 20 ms.
	 */
	private static final int ANIMATE_TIME = 5;
	private static final int ANIMATE_TIMES = 5;
	private static final int STATE_NONE = 0;
	/**
	 * STATE_TO_HIDE and STATE_TO_SHOW are also passed as arg1, where handleMessage tests them as
	 * type 1 and type 2.
	 */
	private static final int STATE_TO_HIDE = 1;
	private static final int STATE_TO_SHOW = 2;

	// animation
	private int animationState;
	/**
	 * Created without a Looper argument, so the steps run on the looper of the thread that
	 * constructs the TitleBar.
	 */
	private Handler animHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ANIMATE:
				int type = msg.arg1;
				int index = msg.arg2 + 1;
				// The height is read again on every step, so each step uses the bar's current
				// measured size.
				int titleHeight = titleBarLayout.getHeight();
				// Integer division can leave a remainder, so the last step jumps to the exact end
				// value. Example: height 52 gives step 10, and hiding sets -10, -20, -30, -40,
				// then -52 rather than -50.
				int step = titleHeight / ANIMATE_TIMES;

				if (type == 1) {
					// 上下移动隐藏标题栏
					int topMargin = (index == ANIMATE_TIMES) ? ( -1 * titleHeight) : (step * index * -1);
					setTopMargin(topMargin);
				} else if (type == 2) {
					// 上下移动显示标题栏
					int topMargin = (index == ANIMATE_TIMES) ? 0 : (step * index - titleHeight);
					setTopMargin(topMargin);
				}

				// Each step posts the next one with the updated index until ANIMATE_TIMES is
				// reached; the state then returns to none so that a new slide can start.
				if (index < ANIMATE_TIMES) {
					Message message = obtainMessage(MSG_ANIMATE, type, index);
					animHandler.sendMessageDelayed(message, ANIMATE_TIME);
				} else {
					animationState = 0;
				}
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	private LinearLayout titleBarLayout;
	
	private boolean pinned;
	
	private ImageView minIcon;
	private ImageView maxIcon;
	private ImageView closeIcon;
	private ImageView searchIcon;
	private ImageView menuIcon;
	private ImageView cornerIcon;
	private TextView titleText;
	private AutoCompleteTextView titleEdit;
	private PageProgressView progressView;
	private UrlSelectListener callback;
	private UrlSuggestAdapter adapter;

	/**
	 * The menu, search, minimize, maximize and close icons all share closeTouchListener, while the
	 * title text gets tagTouchListener; listener receives the chosen suggestion URLs.
	 */
	public TitleBar(View mainView, View.OnTouchListener tagTouchListener, View.OnTouchListener closeTouchListener,
			TextView.OnEditorActionListener editorListener, View.OnFocusChangeListener focusListener, UrlSelectListener listener) {
		titleBarLayout = (LinearLayout) mainView.findViewById(R.id.titlebar);
		menuIcon = (ImageView) titleBarLayout.findViewById(R.id.menuIV);
		menuIcon.setOnTouchListener(closeTouchListener);

		titleText = (TextView) titleBarLayout.findViewById(R.id.titleTV);
		titleText.setOnTouchListener(tagTouchListener);
		
		titleEdit = (AutoCompleteTextView) titleBarLayout.findViewById(R.id.titleET);
		titleEdit.setOnEditorActionListener(editorListener);
		titleEdit.setOnFocusChangeListener(focusListener);
		this.callback = listener;
		
		searchIcon = (ImageView) titleBarLayout.findViewById(R.id.searchIV);
		minIcon = (ImageView) titleBarLayout.findViewById(R.id.minIV);
		maxIcon = (ImageView) titleBarLayout.findViewById(R.id.maxIV);
		closeIcon = (ImageView) titleBarLayout.findViewById(R.id.closeIV);
		searchIcon.setOnTouchListener(closeTouchListener);
		minIcon.setOnTouchListener(closeTouchListener);
		maxIcon.setOnTouchListener(closeTouchListener);
		closeIcon.setOnTouchListener(closeTouchListener);
		
		cornerIcon = (ImageView) mainView.findViewById(R.id.corner);

		progressView = (PageProgressView) mainView.findViewById(R.id.progress);
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	@Override
	public boolean isPinned() {
		return pinned;
	}

	/**
	 * 回调接口，选择地址后的回调。
	 * */
	public interface UrlSelectListener {
		public void onUrlSelected(String url); 
	}
	
	/**
	 * 供UrlSuggestAdapter回调，显示地址栏的下拉框
	 */
	@Override
	public void showDropDown() {
		titleEdit.showDropDownAfterLayout();
	}
	
	/**
	 * 地址栏下拉框的地址项点击回调
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Prefers the trimmed url text of the tapped row and falls back to its title; if both are
		// missing or empty, nothing is reported.
		String title = null;
		String url = null;
		
		TextView titleTextView = (TextView) view.findViewById(R.id.title);
		if (null != titleTextView) {
			title = titleTextView.getText().toString().trim();
		}
		TextView urlTextView = (TextView) view.findViewById(R.id.url);
		if (null != urlTextView) {
			url = urlTextView.getText().toString().trim();
		}
		if (!TextUtils.isEmpty(url)) {
			callback.onUrlSelected(url);
		} else if (!TextUtils.isEmpty(title)) {
			callback.onUrlSelected(title);
		}
	}
	
	public void setTitle(String title) {
		titleText.setText(title);
	}
	
	public void setUrl(String url) {
	    titleEdit.setText(url);
	    // Moves the cursor to the end of the new text; a null url skips this step.
	    if (null != url) {
	    	titleEdit.setSelection(url.length());
	    }
	}
	
	/**
	 * Modes 0 and 1 keep the page progress visible; 2 to 5 show a back icon with a fixed heading
	 * and make progress invisible; 6 to 8 show the start heading with progress gone, and only 7
	 * slides the bar away with forceHide. Every mode except 1 hides and unfocuses the address
	 * field and closes the keyboard, and mode 0 alone leaves the bar's position unchanged. Any
	 * other value changes nothing.
	 */
	public void switchMode(int mode) {
		Resources resources = titleBarLayout.getContext().getResources();
		Drawable menuIconDrawable;
		
		switch(mode) {
		case 0:
			menuIconDrawable = resources.getDrawable(R.drawable.ic_floatingtab_titlebar_showmenu);
			menuIcon.setImageDrawable(menuIconDrawable);
			
			titleText.setVisibility(View.VISIBLE);
			// Detaching the adapter and releasing the one kept from mode 1 leaves the hidden field
			// with no suggestion source.
			titleEdit.setAdapter((UrlSuggestAdapter)null);
			if (null != adapter) {
				adapter.release();
				adapter = null;
			}
			titleEdit.setOnItemClickListener(null);
			titleEdit.setVisibility(View.GONE);
			titleEdit.clearFocus();
			titleEdit.setCursorVisible(false);
			hideKeyboard(titleEdit);
			
			searchIcon.setVisibility(View.VISIBLE);
			
			progressView.setVisibility(View.VISIBLE);
			break;
		
		case 1:
			menuIconDrawable = resources.getDrawable(R.drawable.ic_floatingtab_titlebar_showmenu);
			menuIcon.setImageDrawable(menuIconDrawable);
			
			titleText.setVisibility(View.GONE);
			// A new suggestion adapter is created on each entry into mode 1 and kept, so the other
			// modes release it.
			if (null != adapter) {
				adapter.release();
			}
			titleEdit.setAdapter(adapter = new UrlSuggestAdapter(titleBarLayout.getContext(), this));
			titleEdit.setOnItemClickListener(this);
			titleEdit.setVisibility(View.VISIBLE);
			titleEdit.setCursorVisible(true);
			// The field takes focus before the keyboard is forced up, and forceShow then brings a
			// hidden bar back so the field can be seen while typing.
			titleEdit.requestFocus();
			showKeyboard(titleEdit);
			
			searchIcon.setVisibility(View.GONE);
			
			progressView.setVisibility(View.VISIBLE);
			forceShow();
			break;
		
		case 2:
			menuIconDrawable = resources.getDrawable(R.drawable.ic_floatingtab_titlebar_back);
			menuIcon.setImageDrawable(menuIconDrawable);
			
			titleText.setVisibility(View.VISIBLE);
			titleText.setText(R.string.bookmarks);
			titleEdit.setAdapter((UrlSuggestAdapter)null);
			if (null != adapter) {
				adapter.release();
				adapter = null;
			}
			titleEdit.setOnItemClickListener(null);
			titleEdit.setVisibility(View.GONE);
			titleEdit.clearFocus();
			titleEdit.setCursorVisible(false);
			hideKeyboard(titleEdit);
			
			searchIcon.setVisibility(View.GONE);
			
			progressView.setVisibility(View.INVISIBLE);
			forceShow();
			break;
			
		case 4:
			menuIconDrawable = resources.getDrawable(R.drawable.ic_floatingtab_titlebar_back);
			menuIcon.setImageDrawable(menuIconDrawable);
			
			titleText.setVisibility(View.VISIBLE);
			titleText.setText(R.string.speedial_title);
			titleEdit.setAdapter((UrlSuggestAdapter)null);
			if (null != adapter) {
				adapter.release();
				adapter = null;
			}
			titleEdit.setOnItemClickListener(null);
			titleEdit.setVisibility(View.GONE);
			titleEdit.clearFocus();
			titleEdit.setCursorVisible(false);
			hideKeyboard(titleEdit);
			
			searchIcon.setVisibility(View.GONE);
			
			progressView.setVisibility(View.INVISIBLE);
			forceShow();
			break;
			
		case 3:
			menuIconDrawable = resources.getDrawable(R.drawable.ic_floatingtab_titlebar_back);
			menuIcon.setImageDrawable(menuIconDrawable);
			
			titleText.setVisibility(View.VISIBLE);
			titleText.setText(R.string.history);
			titleEdit.setAdapter((UrlSuggestAdapter)null);
			if (null != adapter) {
				adapter.release();
				adapter = null;
			}
			titleEdit.setOnItemClickListener(null);
			titleEdit.setVisibility(View.GONE);
			titleEdit.clearFocus();
			titleEdit.setCursorVisible(false);
			hideKeyboard(titleEdit);
			
			searchIcon.setVisibility(View.GONE);
			
			progressView.setVisibility(View.INVISIBLE);
			forceShow();
			break;
			
		case 5:
			menuIconDrawable = resources.getDrawable(R.drawable.ic_floatingtab_titlebar_back);
			menuIcon.setImageDrawable(menuIconDrawable);
			
			titleText.setVisibility(View.VISIBLE);
			titleText.setText(R.string.menu_preferences);
			titleEdit.setAdapter((UrlSuggestAdapter)null);
			if (null != adapter) {
				adapter.release();
				adapter = null;
			}
			titleEdit.setOnItemClickListener(null);
			titleEdit.setVisibility(View.GONE);
			titleEdit.clearFocus();
			titleEdit.setCursorVisible(false);
			hideKeyboard(titleEdit);
			
			searchIcon.setVisibility(View.GONE);
			
			progressView.setVisibility(View.INVISIBLE);
			forceShow();
			break;
			
		case 6:
			menuIconDrawable = resources.getDrawable(R.drawable.ic_floatingtab_titlebar_showmenu);
			menuIcon.setImageDrawable(menuIconDrawable);
			
			titleText.setVisibility(View.VISIBLE);
			titleText.setText(R.string.guide_start);
			titleEdit.setAdapter((UrlSuggestAdapter)null);
			if (null != adapter) {
				adapter.release();
				adapter = null;
			}
			titleEdit.setOnItemClickListener(null);
			titleEdit.setVisibility(View.GONE);
			titleEdit.clearFocus();
			titleEdit.setCursorVisible(false);
			hideKeyboard(titleEdit);
			
			searchIcon.setVisibility(View.VISIBLE);
			
			progressView.setVisibility(View.GONE);
			forceShow();
			break;
			
		case 7:
			menuIconDrawable = resources.getDrawable(R.drawable.ic_floatingtab_titlebar_showmenu);
			menuIcon.setImageDrawable(menuIconDrawable);
			
			titleText.setVisibility(View.VISIBLE);
			titleText.setText(R.string.guide_start);
			titleEdit.setAdapter((UrlSuggestAdapter)null);
			if (null != adapter) {
				adapter.release();
				adapter = null;
			}
			titleEdit.setOnItemClickListener(null);
			titleEdit.setVisibility(View.GONE);
			titleEdit.clearFocus();
			titleEdit.setCursorVisible(false);
			hideKeyboard(titleEdit);
			
			searchIcon.setVisibility(View.VISIBLE);
			
			progressView.setVisibility(View.GONE);
			forceHide();
			break;
		
		case 8:
			menuIconDrawable = resources.getDrawable(R.drawable.ic_floatingtab_titlebar_showmenu);
			menuIcon.setImageDrawable(menuIconDrawable);
			
			titleText.setVisibility(View.VISIBLE);
			titleText.setText(R.string.guide_start);
			titleEdit.setVisibility(View.GONE);
			titleEdit.clearFocus();
			titleEdit.setCursorVisible(false);
			hideKeyboard(titleEdit);
			
			searchIcon.setVisibility(View.VISIBLE);
			
			progressView.setVisibility(View.GONE);
			forceShow();
			break;
		
		default:
			break;
		
		}
	}

	public void showKeyboard(EditText editText) {
		if (null != editText) {
			Context ctx = editText.getContext();
			InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
	    	// SHOW_FORCED keeps the keyboard up until it is explicitly hidden, which hideKeyboard
	    	// does whenever a mode other than 1 is set.
	    	imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
		}
	}
	
	private void hideKeyboard(EditText editText) {
		if (null != editText) {
			Context context = editText.getContext();
			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    	// A flags value of 0 hides the keyboard whether it was shown implicitly or forced.
	    	imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}
	
	/**
	 * 设定最大化与恢复的标题栏显示。
	 */
	public void setMaximized(boolean maximized, boolean active) {
		Resources resources = maxIcon.getContext().getResources();
		Drawable maxIconDrawable;
		
		// The corner icon is hidden while maximized and shown when restored; both branches then
		// apply the active or inactive background.
		if (maximized) {
			maxIconDrawable = resources.getDrawable(R.drawable.ic_floatingtab_titlebar_restore);
			maxIcon.setImageDrawable(maxIconDrawable);
			cornerIcon.setVisibility(View.INVISIBLE);
			
			setActive(active);
		}
		else {
			maxIconDrawable = resources.getDrawable(R.drawable.ic_floatingtab_titlebar_maximize);
			maxIcon.setImageDrawable(maxIconDrawable);
			
			cornerIcon.setVisibility(View.VISIBLE);
			setActive(active);
		}
	}
	
	public void setProgress(int progress) {
		// Zero and 100 or more both clear the bar with -1; other values are scaled to a range of
		// 10000, so 37 becomes 37 * 10000 / 100 = 3700.
		if (progress == 0 || progress >= 100) {
			progressView.setProgress( -1);
		} else {
			progressView.setProgress(progress * 10000 / 100);
		}
	}

	public void setProgressDrawable(boolean loading) {
		Drawable progressDrawable;
		Resources resources = titleBarLayout.getContext().getResources();
	
		if (loading) {
			progressDrawable = resources.getDrawable(R.drawable.bg_browser_titlebar_progress_bar);
			progressView.setImageDrawable(progressDrawable);
		} else {
			progressDrawable = resources.getDrawable(R.drawable.bg_browser_titlebar_progress_empty);
			progressView.setImageDrawable(progressDrawable);
		}
	}
	
	/**
	 * 设定标题栏焦点状态时的不同显示。
	 * 
	 */
	public void setActive(boolean active) {
		int color0Id = active ? R.drawable.bg_floatingtab_titlebar_foreground :
				R.drawable.bg_floatingtab_titlebar_background;
		titleBarLayout.setBackgroundResource(color0Id);
	}
	
	/**
	 * 设定top margin
	 */
	private void setTopMargin(int newMargin) {
		ViewGroup.LayoutParams layoutParams = titleBarLayout.getLayoutParams();
		// Only margin-capable layout params can be changed; with any other kind this call does
		// nothing and getTopMargin reports 0, so the bar counts as shown.
		if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
			marginLayoutParams.topMargin = newMargin;
			titleBarLayout.setLayoutParams(marginLayoutParams);
		}
	}
	
	/**
	 * 取得top margin
	 */
	private int getTopMargin() {
		ViewGroup.LayoutParams layoutParams = titleBarLayout.getLayoutParams();
		if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
			return marginLayoutParams.topMargin;
		} else {
			return 0;
		}
	}
	
	/**
	 * 显示TitleBar
	 */
	public void showTitleBar() {
		// A running slide in either direction blocks a new one, so a show request during a hide
		// slide is dropped rather than reversing it.
		if (animationState != STATE_NONE) {
			Logger.debug("wintitlebar", "show titlebar, title is in animation, skip, state=" + animationState);
			return;
		}
		
		int topMargin = getTopMargin();
		if (topMargin == 0) {
			Logger.debug("wintitlebar", "show titlebar, titlebar is showing, skip");
			return;
		}
		
		animationState = STATE_TO_SHOW;
		// The first step is sent at once with zero steps done; later steps are delayed by
		// ANIMATE_TIME.
		Message message = animHandler.obtainMessage(MSG_ANIMATE, animationState, 0);
		animHandler.sendMessage(message);
	}
	
	/**
	 * 强制显示TitleBar，取消动画效果
	 */
	public void forceShow() {
		// Queued steps are cancelled first, so a pending step cannot move the bar again after it
		// has been set to zero.
		if (animationState != STATE_NONE) {
			Logger.debug("wintitlebar", "force show title bar, remove pending animating msg");
			animationState = STATE_NONE;
			animHandler.removeMessages(MSG_ANIMATE);
		}
		
		int topMargin = getTopMargin();
		if (topMargin != 0) {
			setTopMargin(0);
		}
	}
	
	/**
	 * 隐藏TitleBar
	 */
	public void hideTitleBar() {
		if (animationState != STATE_NONE) {
			Logger.debug("wintitlebar", "hide titlebar, title is in animation, skip, state=" + animationState);
			return;
		}
		
		int topMargin = getTopMargin();
		// Any non-zero margin, including a position reached partway through a slide, is treated as
		// already hidden.
		if (topMargin != 0) {
			Logger.debug("wintitlebar", "hide titlebar, titlebar is hidden, skip");
			return;
		}
		
		animationState = STATE_TO_HIDE;
		Message message = animHandler.obtainMessage(MSG_ANIMATE, animationState, 0);
		animHandler.sendMessage(message);
	}
	
	/**
	 * 强制隐藏TitleBar，取消动画效果
	 */
	public void forceHide() {
		if (animationState != STATE_NONE) {
			Logger.debug("wintitlebar", "force hide title bar, remove pending animating msg");
			animationState = STATE_NONE;
			animHandler.removeMessages(MSG_ANIMATE);
		}
		
		int topMargin = getTopMargin();
		// Uses the current measured height; before the first layout this is 0, so the margin stays
		// 0 and the bar remains shown.
		int layoutHeight = titleBarLayout.getHeight();
		if (topMargin != ( -1 * layoutHeight)) {
			setTopMargin( -1 * layoutHeight);
		}
	}
	
	public boolean isAnimating() {
		return animationState != STATE_NONE;
	}
	
	/**
	 * 标题栏是否显示
	 */
	public boolean isShown() {
		int topMargin = getTopMargin();
		// Any non-zero margin, even partway through a slide, reports the bar as not shown.
		if (topMargin == 0) {
			return true;
		}
		return false;
	}
}
