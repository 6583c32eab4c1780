/*
 * Parses Netscape bookmark HTML text into a BookmarkNode tree. readNextTag splits the source into
 * tokens, each either a whole tag or a run of text. parse walks these tokens with a stack of
 * parent nodes: <H3> opens a folder and <A> a bookmark, the text after either becomes its title,
 * and </A> or </DL> pop back to the parent. The position cursor is shared by both methods, and
 * parse resets it. The result is the node current at the end, which is the root when tags are
 * balanced, or null for empty input or a missing doctype tag.
 */
package com.fenronia.browser.bookmark;

import com.fenronia.browser.util.Logger;

import java.util.Stack;

public class NetscapeBookmarkParser
{
	private String source;
	/**
	 * Index of the next character readNextTag will read; skipToFirstTag moves it only while it is
	 * 0.
	 */
	private int position = 0;
	
	public NetscapeBookmarkParser(String s) 
	{
		this.source = s;
	}
	
	public BookmarkNode parse() 
	{
		// Null or empty source gives null without reading anything.
		if (null == source || 0 == source.length()) {
			return null;
		}
		
		// Resetting the cursor lets parse run again on the same instance.
		position = 0;
		// Each entry is the node that was current when an <A> or <H3> opened; </A> and </DL> pop
		// back to it.
		Stack<BookmarkNode> parents = new Stack<BookmarkNode>();
		
		// create root of bookmark
		BookmarkNode root = new BookmarkFolder();
		root.setTitle("ROOT");
		BookmarkNode currentItem = root;
		
		// skip to first <
		skipToFirstTag();
		
		String s;
		// Set by <DT> and cleared by closing tags and by <H3>; an <A> or <H3> seen while it is
		// false is ignored.
		boolean atStart = false;
		// True from an opening <A> or <H3> until its closing tag; a text token read in that span
		// becomes the current item's title.
		boolean inHeading = false;
		
		// read <!DOCTYPE NETSCAPE-Bookmark-file-1>
		s = readNextTag();
        // The comparison ignores case but is otherwise exact, and readNextTag keeps spaces, so
        // extra spaces inside the doctype tag make the whole parse return null.
        if (s == null || !s.equalsIgnoreCase("<!DOCTYPE NETSCAPE-Bookmark-file-1>")) {
        	Logger.warn("NetscapeBookmarkParser", "this file is not a netscape compatible bookmark file" );
            return null;
        }
        
        // parse all tags of bookmark folders and bookmarks
        while ((s = readNextTag()) != null) 
        {
        	Logger.debug("NetscapeBookmarkParser", "s=" + s);
        	
            // Only this upper-case copy is used to recognise tags. Attributes are read from the
            // original s, where extractAttribute matches names case-sensitively, so a lowercase
            // "add_date" is not found.
            String tag = new String(s);
            tag = tag.toUpperCase();
            
            // <DL> changes no state; nesting comes from the push at <H3> and the pop at </DL>.
            if (tag.startsWith("<DL")) {
            	Logger.debug("NetscapeBookmarkParser", "start create sub items for folder=" + currentItem.getTitle());
            }
            else if (tag.startsWith("</DL")) {
            	atStart = false;
            	
            	Logger.debug("NetscapeBookmarkParser", "finish create sub items for folder=" + currentItem.getTitle());
            	
            	// The size check lets the outermost </DL> leave the root current instead of
            	// popping an empty stack.
            	if (parents.size() > 0) {
            		currentItem = parents.pop();
            	}
            }
            else if (tag.startsWith("<DT")) {
            	atStart = true;
            }
            else if (tag.startsWith("<A"))
            {
            	Logger.debug("NetscapeBookmarkParser", "create bookmark");
            	
            	// HTML grammar is <DT><A ...>xxx</A>
            	if (!atStart) {
            		Logger.warn("NetscapeBookmarkParser", "source html grammar error, not allow to create sub item!!!");
            		continue;
            	}
            	
            	if (null == currentItem) {
            		Logger.warn("NetscapeBookmarkParser", "warning, bookmark has no parent folder!!!");
            		continue;
            	}
            	
            	// create a new bookmark
            	BookmarkNode bi = new Bookmark();
            	
            	// set add date
            	String attr = extractAttribute(s, "ADD_DATE=\"");
                // An empty or non-numeric date is skipped, as Long.valueOf would abort the whole
                // parse.
                if (attr != null && attr.matches("\\d+")) {
                	bi.setDateAdded(Long.valueOf(attr));
                }
                
                // set last modified date
                attr = extractAttribute(s, "LAST_MODIFIED=\"");
                if (attr != null && attr.matches("\\d+")) {
                	bi.setDateModified(Long.valueOf(attr));
                }
                
                // set url
                attr = extractAttribute(s, "HREF=\"");
                if (attr != null) {
                	((Bookmark) bi).setUrl(attr);
                }
                
                // add into parent folder
            	if (1 == currentItem.getType()) {
            		((BookmarkFolder) currentItem).addChild(bi);
            	}
            	else {
            		Logger.warn("NetscapeBookmarkParser", "current item is NOT a folder. 1");
            	}
            	
            	// mark current bookmark as parent, waiting for creating its title
            	parents.push(currentItem);
            	// The bookmark becomes current only so the next text token sets its title; the
            	// matching </A> pops its folder back.
            	currentItem = bi;
            	inHeading = true;
            }
            else if (tag.startsWith("</A")) {
            	atStart = false;
            	currentItem = parents.pop();
            	inHeading = false;
            }
            else if (tag.startsWith("<H3"))
            {
            	Logger.debug("NetscapeBookmarkParser", "create folder");
            	
            	// HTML grammer is <DT><H3 ...>xxx</H3>
            	if (!atStart) {
            		Logger.warn("NetscapeBookmarkParser", "source html grammer error, not allow to create sub item");
            		continue;
            	}
            	
            	if (null == currentItem) {
            		Logger.warn("NetscapeBookmarkParser", "warning, folder has no parent folder!!!");
            		continue;
            	}
            	
            	// create a new child folder
            	BookmarkNode bf = new BookmarkFolder();
            	
            	// set add date
            	String attr = extractAttribute(s, "ADD_DATE=\"");
                if (attr != null && attr.matches("\\d+")) {
                	bf.setDateAdded(Long.valueOf(attr));
                }
                
                // set last modified date
                attr = extractAttribute(s, "LAST_MODIFIED=\"");
                if (attr != null && attr.matches("\\d+")) {
                	bf.setDateModified(Long.valueOf(attr));
                }
                
                // add new child folder into its parent folder
            	if (1 == currentItem.getType()) {
            		((BookmarkFolder) currentItem).addChild(bf);
            	}
            	else {
            		Logger.warn("NetscapeBookmarkParser", "current item is NOT a folder. 2");
            	}
            	
            	// mark current folder as a parent and waiting for creating its sub items
            	parents.push(currentItem);
            	// The new folder stays current after </H3>, so items in the following <DL> are
            	// added to it until the matching </DL> pops back. Clearing atStart makes each
            	// child need its own <DT>.
            	currentItem = bf;
            	atStart = false;
            	inHeading = true;
            }
            else if (tag.startsWith("</H3")) {
            	// Unlike </A>, </H3> does not pop, which keeps the folder current for its
            	// children.
            	atStart = false;
            	inHeading = false;
            }
            else if (inHeading) {
            	Logger.debug("NetscapeBookmarkParser", "eat this title=" + s);
            	// set title of current item
                currentItem.setTitle(HtmlEntities.unescapeHtml(s));
            } else {
            	Logger.debug("NetscapeBookmarkParser", "skip this text=" + s);
            }
        }
        
        return currentItem;
	}
	
	/**
	 * attrName includes the opening quote, and the value ends at the next '"'. Example: in <A
	 * ADD_DATE="123" HREF="page.html">, "ADD_DATE=\"" yields "123". Returns null when the name or
	 * the closing quote is missing.
	 */
	private String extractAttribute(String tag, String attrName) 
	{
        if (null == tag || null == attrName) {
            return null;
        }
        
        int startOfAttr = tag.indexOf(attrName);
        if (-1 != startOfAttr)
        {
        	int startOfValue = startOfAttr + attrName.length();
        	int endOfValue = tag.indexOf("\"", startOfValue);
        	
        	if (-1 != endOfValue) {
        		return  tag.substring(startOfValue, endOfValue);
        	}
        }
        
        return null;
    }

	/**
	 * With no '<' anywhere, the cursor stays at 0. The first token is then the whole text, and the
	 * doctype check fails.
	 */
	private void skipToFirstTag() {
		if (0 == position) {
			position = source.indexOf('<');
			if (-1 == position) {
				position = 0;
			}
		}
	}

	/**
	 * Returns one token per call. If the first kept character is '<', the token runs up to and
	 * including the next '>'; otherwise it is text up to but not including the next '<'. Example:
	 * "<DT><H3>News</H3>" yields "<DT>", "<H3>", "News" and "</H3>". CR and LF are dropped, not
	 * replaced, so a tag split across lines is joined without a space.
	 */
	private String readNextTag() 
	{
		String r = null;
		boolean startReading = false;
		
		StringBuilder sb = null;
		char c;
		char endChar = 0;
		
        while (position < source.length()) 
        {
        	c = source.charAt(position);
        	position++;
        	
        	// filter out newlines
        	if ('\r' == c || '\n' == c) {
        		continue;
        	}
        	
        	if (!startReading) 
        	{
        		sb = new StringBuilder();
        		
        		startReading = true;
        		endChar = (c == '<') ? '>' : '<';
        		sb.append(c);
        	}
        	else 
        	{
        		if (c == endChar) 
        		{
        			if (c == '>') {
        				sb.append(c);
        			} else {
        				// Stepping back leaves the '<' for the next call, so it starts the next
        				// tag.
        				position--;
        			}
        			break;
        		} 
        		else 
        		{
        			sb.append(c);
        		}
        	}
        }
        
        // sb stays null when nothing but line breaks remained, and the null return ends the loop
        // in parse.
        if (null != sb) {
        	r = sb.toString();
        }
        
        return r;
	}
}
