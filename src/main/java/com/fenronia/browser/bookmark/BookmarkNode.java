package com.fenronia.browser.bookmark;

/**
 * Base for bookmark tree entries. Fields start at 0, -1 or null until a constructor or setAll
 * assigns them; subclasses report their kind through getType.
 */
abstract public class BookmarkNode {
	
	//node id
	private long nodeId = 0;
	
	//node parent id
	private long parentId = 0;
	
	//node type
	private int type = -1;
	
	//node title
	private String title = null;
	
	//date of bookmark add
	private long dateAdded = 0;
	
	//date of bookmark modified
	private long dateModified = 0;
	
	//sort order of bookmark
	private long sortOrder = 0;
	
	/**
	 * default constructor
	 */
	public BookmarkNode() {
		
	}
	
	/**
	 * constructor
	 */
	public BookmarkNode(long nodeId, long parentId, int type, String title, long dateAdded, long dateModified) {
		// Delegates to setAll so construction and later reassignment set the same fields in one
		// place.
		setAll(nodeId, parentId, type, title, dateAdded, dateModified);
	}
	
	/**
	 * set all properties(exclude url)
	 */
	public void setAll(long nodeId, long parentId, int type, String title, long dateAdded, long dateModified) {
		// Overwrites every field passed in; sortOrder is not among them and keeps its current
		// value.
		this.nodeId = nodeId;
		this.parentId = parentId;
		this.type = type;
		this.title = title;
		this.dateAdded = dateAdded;
		this.dateModified = dateModified;
	}
	
	/**
	 * set node id
	 */
	public void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}
	
	/**
	 * get node id
	 */
	public long getNodeId() {
		return this.nodeId;
	}
	
	/**
	 * get node title
	 */
	public String getTitle() {
		return title;
	}
	
	/**
	 * set node title
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * get date added
	 */
	public long getDateAdded() {
		return this.dateAdded;
	}
	
	/**
	 * set data added
	 */
	public void setDateAdded(long dateAdded) {
		this.dateAdded = dateAdded;
	}
	
	/**
	 * get date modified
	 */
	public long getDateModified() {
		return this.dateModified;
	}
	
	/**
	 * set date modified
	 */
	public void setDateModified(long dateModified) {
		this.dateModified = dateModified;
	}
	
	/**
	 * get type
	 */
	abstract public int getType();
	

	public void setId(long nodeId) {
		setNodeId(nodeId);
	}
}
