/*
 * Shows the open tabs as gallery pages under a header with title, url and page indicator, hiding
 * the toolbar's navigation meanwhile. show inflates one item per tab and selects the current one;
 * hide drops every item, optionally switches the current tab and returns to its content. remove
 * starts the gallery's collapse animation and remembers the tab, and the gallery's page change
 * callback then closes it and resyncs the selection. The showing and animating flags turn repeated
 * calls into no-ops.
 */
package com.fenronia.browser;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenronia.browser.browser.BrowserConfig;
import com.fenronia.browser.browser.Tab;
import com.fenronia.browser.view.GalleryItem;
import com.fenronia.browser.view.PageIndicatorView;
import com.fenronia.browser.view.SubWindows;
import com.fenronia.browser.view.Toolbar;

/**
 * The tab list of the main screen: a GalleryView page (GalleryItem with its TabImage snapshot)
 * per tab under the SubWindows header; the toolbar switches to its done / new tab state meanwhile.
 */
class TabList implements GalleryView.PageChangeListener {

    private final BrowserActivity activity;
    private final View container;
    private final GalleryView gallery;
    private final SubWindows header;
    /**
     * Guards show and hide so each runs once per open and close cycle.
     */
    private boolean showing = false;
    private boolean animating = false;
    /**
     * Tab waiting for its removal animation to end; non-null only while animating is true.
     */
    private Tab removing;

    TabList(BrowserActivity activity, View container) {
        this.activity = activity;
        this.container = container;
        gallery = (GalleryView) container.findViewById(R.id.gallery);
        header = (SubWindows) container.findViewById(R.id.sub_windows);
        // The gallery writes the current page's title and url into these header views.
        gallery.setTitleViews((TextView) header.findViewById(R.id.gallery_title),
                (TextView) header.findViewById(R.id.gallery_url));
        gallery.setPageIndicator((PageIndicatorView) header.findViewById(R.id.page_no));
        gallery.setPageChangeListener(this);
    }

    boolean isShowing() {
        return showing;
    }

    boolean isAnimating() {
        return animating;
    }

    /** Fills the gallery with the open tabs, the current one in the middle. */
    void show() {
        if (showing) {
            return;
        }
        showing = true;
        BrowserConfig tabs = activity.getTabControl();
        activity.getHomeView().captureBackground();
        // Init runs once per gallery; later shows only recompute the child widths.
        if (!gallery.isInitialized()) {
            gallery.init();
            gallery.markInitialized();
        }
        gallery.updateChildWidths();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Items are inflated fresh each time because hide removes all views.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            GalleryItem item = (GalleryItem) inflater.inflate(R.layout.gallery_item, gallery, false);
            gallery.addView(item);
            item.setTab(tabs.getTab(i));
        }
        gallery.setCurrentIndex(tabs.getCurrentIndex());
        header.refresh();
        container.setVisibility(View.VISIBLE);
        ((Toolbar) activity.findViewById(R.id.toolbar)).setNavigationVisible(false, false,
                activity.isToolbarAutoShow());
    }

    /** Closes the list with the tab as the current one. */
    void hide(Tab tab, boolean animate) {
        if (!showing) {
            return;
        }
        showing = false;
        container.setVisibility(View.GONE);
        gallery.refreshItems();
        // Emptying the gallery lets the next show rebuild it from the current set of tabs.
        gallery.removeAllViews();
        ((Toolbar) activity.findViewById(R.id.toolbar)).setNavigationVisible(true, false,
                activity.isToolbarAutoShow());
        // A null tab keeps whichever tab is already current.
        if (tab != null) {
            activity.getTabControl().setCurrentTab(tab);
        }
        activity.showTabContent();
    }

    /** The tab's page collapses out of the gallery; the tab closes when it is gone. */
    void remove(Tab tab) {
        int index = activity.getTabControl().getTabIndex(tab);
        // Ignored while hidden, during another removal, or for a tab the tab control does not
        // hold, so only one collapse runs at a time.
        if (!showing || animating || index < 0) {
            return;
        }
        animating = true;
        removing = tab;
        gallery.animateRemove(index, false);
    }

    @Override
    public void onPageChanged() {
        if (removing != null) {
            Tab tab = removing;
            // The pending state is cleared before closeTab, so a page change raised while the tab
            // closes finds nothing to close again.
            removing = null;
            animating = false;
            activity.closeTab(tab);
            // After closing, the selection follows the activity's new current index.
            gallery.setCurrentIndex(activity.getCurrentTabIndex());
            gallery.requestLayout();
        }
    }

    void onTabPictureLoaded(Tab tab) {
        gallery.invalidate();
    }
}
