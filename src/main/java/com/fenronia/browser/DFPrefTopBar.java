package com.fenronia.browser;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * Top bar of the preferences page.
 */
public class DFPrefTopBar extends DFToolBar
{
	/** Listener for back button */
	private OnClickListener backListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			// Every listener casts the context, so this bar only works inside a DFPreferencesPage.
			// Any other host throws ClassCastException on click.
			DFPreferencesPage prefPage = (DFPreferencesPage) getContext();
			prefPage.handleBackButton();
		}
	};

	/** Listener for forward button */
	private OnClickListener forwardListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			DFPreferencesPage prefPage = (DFPreferencesPage) getContext();
			prefPage.goForward();
		}
	};

	/** Listener for reload button */
	private OnClickListener reloadListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			DFPreferencesPage prefPage = (DFPreferencesPage) getContext();
			prefPage.reloadCurrentWindow();
		}
	};

	/** Listener for stop button */
	private OnClickListener stopListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			DFPreferencesPage prefPage = (DFPreferencesPage) getContext();
			prefPage.stopCurrentWindow();
		}
	};

	/** Listener for the hold state */
	private OnClickListener holdListener = new OnClickListener()
	{
		// The hold state deliberately swallows taps on its button.
		public void onClick(View v)
		{
		}
	};

	/** Listener for switching to the advanced preferences page */
	private OnClickListener advancedListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			DFPreferencesPage prefPage = (DFPreferencesPage) getContext();
			prefPage.handleAdvancedButton();
		}
	};

	/** Listener for switching to the general preferences page */
	private OnClickListener generalListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			DFPreferencesPage prefPage = (DFPreferencesPage) getContext();
			prefPage.handleGeneralButton();
		}
	};

	/**
	 * Construct a new TopBar
	 */
	public DFPrefTopBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyBackground();
	}

	/**
	 * Apply tab drawable resource based on the current theme.
	 */
	public final void applyBackground()
	{
		setBackgroundDrawable(getContext().getResources().getDrawable(BrowserUtils.getThemedResource(getContext(), R.drawable.selector_tab)));
	}

	@Override
	protected void onFinishInflate()
	{
		// Initialize default button state to "switch to general"
		getPrimaryButton().setText(R.string.general);
		// Default state: the left button switches to the general page and the right button goes
		// back. Later state changes replace these listeners.
		setLeftClickListener(generalListener);

		// The back button is always 'Back'
		getSecondaryButton().setText(R.string.back);
		setRightClickListener(backListener);

		getPrimaryText().setText(R.string.preferences);

		super.onFinishInflate();
	}

	/**
	 * Slide in the state with the forward and reload listeners.
	 */
	public final void showRightBar(int toDirection)
	{
		// showRightBar and showLeftBar apply identical button texts. Only the listeners they
		// install differ.
		applyState(new ToolBarButton(SlideDirection.RIGHT_TO_LEFT, R.string.reload, R.string.back, toDirection));
		setRightClickListener(forwardListener);
		setLeftClickListener(reloadListener);
	}

	/**
	 * Display the left action bar state.
	 */
	public final void showLeftBar(int toDirection)
	{
		applyState(new ToolBarButton(SlideDirection.RIGHT_TO_LEFT, R.string.reload, R.string.back, toDirection));
		setRightClickListener(stopListener);
		setLeftClickListener(holdListener);
	}

	/**
	 * Refresh the display for the preference page state.
	 */
	public final void refreshForState()
	{
		// Get state
		DFPreferencesPage prefPage = (DFPreferencesPage) getContext();

		final PrefPageState state = prefPage.getState();
		// For a state that is neither general nor advanced, 0 is passed as the title and the left
		// listener is cleared below.
		int nextTitle = 0;

		if (state == PrefPageState.ST_GENERAL)
		{
			nextTitle = R.string.general;
		}
		else if (state == PrefPageState.ST_ADVANCED)
		{
			nextTitle = R.string.advanced;
		}

		// The right button always returns to the back behaviour in this state.
		applyState(new ToolBarButton(SlideDirection.LEFT_TO_RIGHT, nextTitle, R.string.back, R.string.preferences));
		setRightClickListener(backListener);

		if (state == PrefPageState.ST_GENERAL)
		{
			setLeftClickListener(generalListener);
		}
		else if (state == PrefPageState.ST_ADVANCED)
		{
			setLeftClickListener(advancedListener);
		}
		else
		{
			setLeftClickListener(null);
		}
	}

	/**
	 * Display the advanced preferences state.
	 */
	public final void showAdvancedBar()
	{
		// In the advanced state the left button switches pages and the right button goes back.
		applyState(new ToolBarButton(SlideDirection.RIGHT_TO_LEFT, R.string.advanced, R.string.back, R.string.general));
		setLeftClickListener(advancedListener);
		setRightClickListener(backListener);
	}

	/**
	 * Display the general preferences state.
	 */
	public final void showGeneralBar()
	{
		applyState(new ToolBarButton(SlideDirection.LEFT_TO_RIGHT, R.string.general, R.string.back, R.string.preferences));
		setLeftClickListener(generalListener);
		setRightClickListener(backListener);
	}

	/**
	 * Display the hold ground state.
	 */
	public final void showHoldBar()
	{
		// HOLD_GROUND with 0 as the last value keeps the bar in place. Its buttons only stop
		// loading or do nothing.
		applyState(new ToolBarButton(SlideDirection.HOLD_GROUND, R.string.reload, R.string.back, 0));
		setLeftClickListener(holdListener);
		setRightClickListener(stopListener);
	}

	/**
	 * Make the header button enabled
	 */
	public final void enableButton()
	{
		Button button = getSecondaryButton();
		if (button != null)
		{
			button.setEnabled(true);
			// Enabling also forces the text colour to white, overriding any theme colour.
			button.setTextColor(Color.WHITE);
		}
	}
}
