/*
 * Shows one list over the host's body FrameLayout and routes queries and navigation to whichever
 * adapter backs it. showList creates the ListView and picks the adapter by listType. Every other
 * public method checks the adapter's concrete class, calls the matching adapter method, and
 * returns a default when no list is shown. hideList detaches the view and releases the adapter's
 * cursor or pending load, after which showList can build a new list.
 */
package com.fenronia.browser.floating;

import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.fenronia.browser.R;
import com.fenronia.browser.bookmark.BookmarkAdapter;
import com.fenronia.browser.bookmark.FavoritesAdapter;
import com.fenronia.browser.browser.BookmarkContract;

public class ListPanel {

    private FloatingHost host;
    private ListView listView;
    /**
     * Set together with listView in showList and cleared together with it in hideList.
     */
    private BaseAdapter adapter;

    public ListPanel(FloatingHost host) {
        this.host = host;
    }

    public void showList(int listType, AdapterView.OnItemClickListener listner) {

        // While a list is shown, further calls do nothing, even with another listType or listener.
        if (this.listView == null) {
            Context ctx = this.host.getContext();

            this.listView = new ListView(ctx);
            this.listView.setScrollbarFadingEnabled(true);
            // Any listType other than 2, 3 or 4 leaves adapter null, which gives an empty
            // ListView.
            switch (listType) {
                case 2:
                    BookmarkAdapter bookmarkAdapter = new BookmarkAdapter(ctx, 0);
                    bookmarkAdapter.loadDefaultResources();
                    this.adapter = bookmarkAdapter;
                    break;

                case 3:
                    FavoritesAdapter favoritesAdapter = new FavoritesAdapter(ctx, 0);
                    favoritesAdapter.loadDefaultResources();
                    this.adapter = favoritesAdapter;
                    break;

                case 4:
                    // The folder adapter starts at the root and loads its rows in the background.
                    this.adapter = new BookmarkFolderAdapter(ctx,
                            BookmarkContract.ROOT_FOLDER_ID);
                    break;
            }

            Resources res = this.host.getContext().getResources();

            this.listView.setBackgroundDrawable(res.getDrawable(R.drawable.bg_floatingtab_home));
            this.listView.setDivider(res.getDrawable(R.drawable.di_bookmark_content_list));
            this.listView
                    .setCacheColorHint(res.getColor(R.color.cl_bookmark_content_list_cache_hint));
            this.listView.setSelector(res.getDrawable(R.drawable.sl_bookmark_content_list));
            this.listView.setOnItemClickListener(listner);
            this.listView.setAdapter(this.adapter);

            // Added last, so it is drawn above the earlier children of body.
            FrameLayout body = (FrameLayout) this.host.findViewById(R.id.body);
            body.addView(this.listView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public void hideList() {
        if (this.listView != null) {
            // The view is detached and unhooked before the adapter's resources are released.
            // BookmarkAdapter and FavoritesAdapter close their cursors, and BookmarkFolderAdapter
            // cancels its running load.
            ViewGroup parent = (ViewGroup) listView.getParent();
            if (parent != null) {
                parent.removeView(listView);
            }

            this.listView.setOnItemClickListener(null);
            this.listView.setAdapter(null);
            this.listView = null;

            if (this.adapter instanceof BookmarkAdapter) {
                ((BookmarkAdapter) this.adapter).closeCursor();
            } else if (this.adapter instanceof FavoritesAdapter) {
                ((FavoritesAdapter) this.adapter).closeCursor();
            } else if (this.adapter instanceof BookmarkFolderAdapter) {
                ((BookmarkFolderAdapter) this.adapter).cancelLoad();
            }

            this.adapter = null;
        }
    }

    /**
     * Returns isListEmpty of the current adapter, or false when no list is shown.
     */
    public boolean isSelectMode() {
        boolean selectMode = false;

        if (this.adapter != null) {
            if (this.adapter instanceof BookmarkAdapter) {
                selectMode = ((BookmarkAdapter) adapter).isListEmpty();
            } else if (this.adapter instanceof FavoritesAdapter) {
                selectMode = ((FavoritesAdapter) adapter).isListEmpty();
            } else if (this.adapter instanceof BookmarkFolderAdapter) {
                selectMode = ((BookmarkFolderAdapter) adapter).isListEmpty();
            }
        }

        return selectMode;
    }

    public String getUrlAt(int position) {
        String url = null;
        if (this.adapter != null) {
            if (this.adapter instanceof BookmarkAdapter) {
                url = ((BookmarkAdapter) this.adapter).getUrl(position);
            } else if (this.adapter instanceof FavoritesAdapter) {
                // Favorites are read straight from getItem, so a null item yields a null URL.
                FavoritesAdapter.FavoriteItem item = (FavoritesAdapter.FavoriteItem) ((FavoritesAdapter) this.adapter)
                        .getItem(position);
                if (item != null) {
                    url = item.url;
                }
            } else if (this.adapter instanceof BookmarkFolderAdapter) {
                url = ((BookmarkFolderAdapter) this.adapter).getUrlAt(position);
            }
        }

        return url;
    }

    public boolean isAtRoot() {
        boolean isAtHome = false;
        if (this.adapter != null) {
            if (this.adapter instanceof BookmarkAdapter) {
                isAtHome = ((BookmarkAdapter) this.adapter).isRootFolder();
            } else if (this.adapter instanceof FavoritesAdapter) {
                // For favorites, folder id 0 is taken as the root.
                isAtHome = ((FavoritesAdapter) this.adapter).getCurrentFolderId() == 0;
            } else if (this.adapter instanceof BookmarkFolderAdapter) {
                BookmarkFolderAdapter folderAdapter = (BookmarkFolderAdapter) this.adapter;
                isAtHome = BookmarkContract.ROOT_FOLDER_ID == folderAdapter.getFolderId();
            }
        }

        return isAtHome;
    }

    public boolean isFolderAt(int position) {
        boolean isFolder = false;
        if (this.adapter != null) {
            if (this.adapter instanceof BookmarkAdapter) {
                isFolder = ((BookmarkAdapter) this.adapter).isFolder(position);
            } else if (this.adapter instanceof FavoritesAdapter) {
                FavoritesAdapter.FavoriteItem item = (FavoritesAdapter.FavoriteItem) ((FavoritesAdapter) this.adapter)
                        .getItem(position);
                if (item != null) {
                    // A favorite counts as a folder when its type is 3.
                    isFolder = item.type == 3;
                }
            } else if (this.adapter instanceof BookmarkFolderAdapter) {
                isFolder = ((BookmarkFolderAdapter) this.adapter).isFolderAt(position);
            }
        }

        return isFolder;
    }

    public void openItem(int position) {
        if (this.adapter != null) {
            // Only the BookmarkAdapter path checks that the row is a folder; the other paths hand
            // the row straight to their folder-opening helper.
            if (this.adapter instanceof BookmarkAdapter) {
                this.openHistoryEntry((BookmarkAdapter) this.adapter, position);
            } else if (this.adapter instanceof FavoritesAdapter) {
                this.openFavoriteEntry((FavoritesAdapter) this.adapter, position);
            } else if (this.adapter instanceof BookmarkFolderAdapter) {
                BookmarkFolderAdapter folderAdapter = (BookmarkFolderAdapter) this.adapter;
                // A click during a folder load is ignored, just as loadFolder would drop the
                // request anyway.
                if (!folderAdapter.isLoading()) {
                    this.openFolderEntry(folderAdapter, position);
                }
            }
        }
    }

    public void loadRoot() {
        if (this.adapter != null) {
            if (this.adapter instanceof BookmarkAdapter) {
                this.ensureHistoryRoot((BookmarkAdapter) this.adapter);
            } else if (this.adapter instanceof FavoritesAdapter) {
                this.resetFavoritesRoot((FavoritesAdapter) this.adapter);
            } else if (this.adapter instanceof BookmarkFolderAdapter) {
                BookmarkFolderAdapter folderAdapter = (BookmarkFolderAdapter) this.adapter;
                if (!folderAdapter.isLoading()) {
                    this.resetFolderRoot(folderAdapter);
                }
            }
        }
    }

    /**
     * Moves to the folder id from getParentFolderId, but only when the adapter is not already at
     * its root.
     */
    private void ensureHistoryRoot(BookmarkAdapter adapter) {
        long currentFolderId = adapter.getParentFolderId();
        if (!adapter.isRootFolder()) {
            adapter.setFolder(currentFolderId);
        }
    }

    /**
     * Favorites go straight to folder 0 in one step.
     */
    private void resetFavoritesRoot(FavoritesAdapter adapter) {
        adapter.setFolder(0);
    }

    /**
     * Does nothing if the root is already shown, since openFolder skips the current folder id.
     */
    private void resetFolderRoot(BookmarkFolderAdapter adapter) {
        adapter.openFolder(BookmarkContract.ROOT_FOLDER_ID);
    }

    private void openHistoryEntry(BookmarkAdapter adapter, int position) {
        if (adapter.isFolder(position)) {
            long newFolderId = adapter.getBookmarkId(position);
            adapter.setFolder(newFolderId);
        }
    }

    private void openFavoriteEntry(FavoritesAdapter adapter, int position) {
        // The item's id is narrowed to int for setFolder.
        FavoritesAdapter.FavoriteItem item = (FavoritesAdapter.FavoriteItem) adapter.getItem(position);
        adapter.setFolder((int) item.id);
    }

    /**
     * Uses the row id from getItemId, so the empty placeholder row yields ROOT_FOLDER_ID.
     */
    private void openFolderEntry(BookmarkFolderAdapter adapter, int position) {
        long id = adapter.getItemId(position);
        adapter.openFolder(id);
    }
}
