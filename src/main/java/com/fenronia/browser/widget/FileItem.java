/*
 * Plain holder for one picker row: its label and a type constant choosing the icon.
 */
package com.fenronia.browser.widget;

public class FileItem {
	public static final int EMPTY_NOTIC = 0;
	public static final int FILE_ICON = 1;
	public static final int FOLDER_ICON = 3;
	public static final int NAV_UP_ICON = 4;
	
	public String title;
	public int type;
}
