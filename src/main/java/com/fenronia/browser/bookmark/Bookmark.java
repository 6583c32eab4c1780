/*
 * Represents one bookmark entry: a node carrying a URL on top of the id, parent, title and date
 * fields kept by BookmarkNode, and reporting a fixed type of 2.
 */
package com.fenronia.browser.bookmark;

public class Bookmark extends BookmarkNode {
	
	//bookmark url
	private String url = null;
	
	/**
	 * default constructor
	 */
	public Bookmark() {
		
	}
	
	/**
	 * constructor
	 */
	public Bookmark(long nodeId, long parentId, int type, String title, String url, long dateAdded, long dateModified) {
		super(nodeId, parentId, type, title, dateAdded, dateModified);
		this.url = url;
	}
	
	public void setAllWithUrl(long nodeId, long parentId, int type, String title, String url, long dateAdded, long dateModified) {
		super.setAll(nodeId, parentId, type, title, dateAdded, dateModified);
		this.url = url;
	}
	
	/**
	 * set url
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * get url
	 */
	public String getUrl() {
		return this.url;
	}

	@Override
	public int getType() {
		// Returns the constant 2 rather than the type field stored by setAll, so the type argument
		// passed to the constructor or to setAllWithUrl does not change what this reports.
		return 2;
	}
	
}
