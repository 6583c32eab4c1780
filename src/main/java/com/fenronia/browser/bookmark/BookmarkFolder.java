/*
 * Models a folder node in a bookmark tree that reports type 1 and holds child nodes in a list that
 * stays null until the first addChild, so an empty folder needs no list.
 */
package com.fenronia.browser.bookmark;

import java.util.ArrayList;

/**
 * A bookmark folder
 */
public class BookmarkFolder extends BookmarkNode {

	private ArrayList<BookmarkNode> children = null;
	
	public BookmarkFolder() {
		super();
	}
	
	/**
	 * The given children list is stored as passed, not copied.
	 */
	public BookmarkFolder(long id, long parendId, int order, String title,
	        long dateAdded, long dateModified, ArrayList<BookmarkNode> children) {
	    super(id, parendId, order, title, dateAdded, dateModified);
	    this.children = children;
	}

	@Override
	public int getType() {		
		return 1;
	}
	
	public void addChild(BookmarkNode child) {
		if (children == null) {
			children = new ArrayList<BookmarkNode>();
		}
		
		children.add(child);
	}
	
	public BookmarkNode getChild(int index) {
		// Returns null when no child was ever added or the index is at or past the end.
		if (children != null && index < children.size()) {
			return children.get(index);
		}
		
		return null;
	}

	public int getChildCount() {
		return (children == null) ? 0 : children.size();
	}
}
