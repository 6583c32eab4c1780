/*
 * Shows a themed list of the saved gestures. init loads the gesture library that MyOverlayView
 * supplies and wraps the first gesture under each name in a GestureEntry. It sorts the entries and
 * shows them in a ListView through GestureAdapter. onThemeChanged re-reads theme colours and
 * drawables, refreshes the adapter and restyles the list. Its null checks let it run before init
 * has built the adapter and list.
 */
package com.fenronia.browser;

import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.graphics.drawable.Drawable;
import android.widget.ListView;

import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.theme.ThemeResources;
import com.fenronia.browser.view.MyOverlayView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class GestureActivity extends ThemedBaseActivity
{
    private Drawable backgroundNight;
    private Drawable backgroundDay;
    private ListView gestureList;
    private GestureAdapter gestureAdapter;
    private int itemMargin;
    private int itemPadding;
    /**
     * Backing data for the list, filled and sorted once in init.
     */
    ArrayList gestureEntries;
    private int titleColor;
    private Drawable itemBackground;
    int accentColor;

    public GestureActivity()
    {
        gestureEntries = new ArrayList();
        titleColor = -256;
    }

    @Override
    public void init()
    {
        super.init();
        titleView.setText(2131362150);
        titleColor = getResources().getColor(2131165234);
        itemMargin = getResources().getDimensionPixelSize(2131230773);
        itemPadding = getResources().getDimensionPixelSize(2131230772);
        itemBackground = getResources().getDrawable(2130837569);
        gestureList = new ListView(this);
        gestureAdapter = new GestureAdapter(this, this);
        GestureLibrary gesturelibrary = MyOverlayView.getGestureLibrary(this);
        // Reads the stored gestures in, so the entries queried below reflect what is saved.
        gesturelibrary.load();
        String s;
        // Each name adds one entry built from the first gesture stored under it, so extra gestures
        // saved under the same name are not listed; the add runs in the update clause after the
        // body reads the name.
        for(Iterator iterator = gesturelibrary.getGestureEntries().iterator(); iterator.hasNext(); gestureEntries.add(new GestureEntry(this, (Gesture)gesturelibrary.getGestures(s).get(0), s)))
        {
            s = (String)iterator.next();
        }

        // Sorted before the adapter is attached, so the list is first drawn in
        // GestureEntryComparator order.
        Collections.sort(gestureEntries, new GestureEntryComparator(this));
        gestureList.setAdapter(gestureAdapter);
        contentLayout.addView(gestureList, BrowserActivity.fillParentLayoutParams);
        // The list exists only from here on, so the current theme is applied now rather than
        // waiting for a theme change.
        applyThemeToList(ThemeManager.getInstance().getCurrentTheme());
    }

    @Override
    public void onThemeChanged(ThemeResources themeresources)
    {
        super.onThemeChanged(themeresources);
        accentColor = themeresources.getColor(2131165213);
        backgroundNight = themeresources.getDrawable(2130837626);
        backgroundDay = themeresources.getDrawable(2130837627);
        setTitleButtons(backgroundDay, true, backgroundNight, true);
        // The adapter is null until init runs.
        if(gestureAdapter != null)
            gestureAdapter.notifyDataSetChanged();
        applyThemeToList(themeresources);
    }

    private void applyThemeToList(ThemeResources themeresources)
    {
        if(gestureList != null)
        {
            gestureList.setDivider(themeresources.getDrawable(2130837607));
            gestureList.setSelector(themeresources.getDrawable(2130837821));
            gestureList.setCacheColorHint(themeresources.getColor(2131165212));
        }
    }

    @Override
    public void openSettings()
    {
        Intent intent = new Intent(this, DFPreferencesPage.class);
        intent.putExtra("key", "enable_gesture");
        startActivity(intent);
    }

    @Override
    public void close()
    {
        finish();
    }
}
