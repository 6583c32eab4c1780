/*
 * Represents a bookmark entry of type 3 with an extra kind value; its full constructor passes 0
 * and -1 after the id to the parent constructor.
 */
package com.fenronia.browser.bookmark;

/**
 * Bookmark record node
 */
public class BookmarkRecord extends Bookmark {

    private int kind;

    public BookmarkRecord() {
        super();
    }

    public BookmarkRecord(long id, String title, String url, long dateAdded, long dateModified, int kind) {
        super(id, 0, -1, title, url, dateAdded, dateModified);
        this.kind = kind;
    }

    @Override
    public int getType() {
        return 3;
    }

}
