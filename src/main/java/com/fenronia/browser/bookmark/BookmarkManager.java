package com.fenronia.browser.bookmark;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Browser;
import android.provider.BrowserContract;
import android.text.TextUtils;

import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 收藏夹功能执行类
 */
public class BookmarkManager
{
	private static String ACCOUNT_PROJECTION[] = { BrowserContract.Accounts.ACCOUNT_NAME,
			BrowserContract.Accounts.ACCOUNT_TYPE };
	
	private static final String[] BOOKMARK_PROJECTION = new String[] {
			"_id", "url", "title", "folder", "created", "modified", "position"
	};

	/**
	 * 从数据库创建收藏夹结构
	 * @param cr
	 * @param asyncTask
	 * @return
	 */
	 public static BookmarkFolder createStructureFromDb(ContentResolver cr, AsyncTaskHandle asyncTask)
	{
		// query all bookmarks and folders ordered by folder and order number,
		// then build the tree from the root folder
		Cursor cursor = null;
		BookmarkFolder bookmarksAndFolders = null;
		try
		{
			cursor = cr.query(BookmarkContract.CONTENT_URI, 
			        BookmarkContract.PROJECTION, "bookmark == 1",
					null, "folder ASC, order_number ASC");
			bookmarksAndFolders = new BookmarkFolder();
			
			// ROOT FOLDER
			bookmarksAndFolders.setAll(0, 0, -1, "ROOT", 0l, 0l);

			fillTree(cursor, bookmarksAndFolders, asyncTask);
		} catch (Exception e)
		{
			Logger.error("BookmarkManager", "createBookmarkStructureFromDB, DB operation failed", e);
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return bookmarksAndFolders;
	}
	
     /**
     * 从通过NETSCAPE标准的HTML文件创建网页收藏夹
     * @param filePath
     * @return
     * @throws IOException
     */
	public static BookmarkNode loadFromFile(String filePath) throws IOException
	{
		BookmarkNode bookmarks = null;

		if (filePath == null)
		{
			Logger.error("BookmarkManager", "file path is null");
		} else
		{
			File file = new File(filePath);
			if (file.exists())
			{
				// open file
				BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
				ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
				byte b[] = new byte[1024];

				int count;
				try
				{
					while ((count = is.read(b)) != -1)
					{
						bos.write(b, 0, count);
					}
				} finally
				{
					is.close();
				}
				String htmlCode = bos.toString();
				bos.close();

				bookmarks = new NetscapeBookmarkParser(htmlCode).parse();
			} else
			{
				Logger.error("BookmarkManager", "file doesn't exist");
			}
		}

		return bookmarks;
	}
	
	/**
	 * 通过自带浏览器的收藏数据库创建收藏夹
	 * @param context
	 * @return
	 */
	public static BookmarkNode createStructureFromStockBrowser(Context context, AsyncTaskHandle asyncTask)
    {
        BookmarkFolder bookmarksAndFolders = null;

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;

        try
        {
            cursor = cr.query(Browser.BOOKMARKS_URI, Browser.HISTORY_PROJECTION, Browser.BookmarkColumns.BOOKMARK + " = 1", null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                bookmarksAndFolders = new BookmarkFolder(0, 0, -1, "ROOT", 0, 0, null);
                int count = cursor.getCount();
                long nodeId = 0;
                long parentId = 0;
                long dateAdded = 0;
                long dateModified = 0;
                for(int i = 0; i < count; i++)
                {
                    if(asyncTask != null && asyncTask.isTaskCancelled())
                    {
                        Logger.info("BookmarkManager", "createBookmarkStructureFromStockBrowser, task is cancelled");
                        break;
                    }
                    
                    String title = cursor.getString(5);
                    String url = cursor.getString(1);
                    dateAdded = System.currentTimeMillis();
                    bookmarksAndFolders.addChild(new Bookmark(nodeId, parentId, -1, title, url, dateAdded, dateModified));
                    
                    cursor.moveToNext();
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        
        if(cursor != null)
        {
            cursor.close();
        }

        return bookmarksAndFolders;
    }
	
	/**
	 * 通过自带浏览器的收藏数据库创建收藏夹
	 * @param context
	 * @return
	 */
	public static BookmarkNode createStructureFromStockBrowserV11(Context context, AsyncTaskHandle asyncTask)
	{
	    BookmarkFolder bookmarksAndFolders = null;
	    ContentResolver cr = context.getContentResolver();
	    
	    Cursor cursor = null;
        try
        {
            Uri accountsUri = BrowserContract.Accounts.CONTENT_URI.buildUpon()
                    .appendQueryParameter("allowEmptyAccounts", "false").build();
            cursor = cr.query(accountsUri, ACCOUNT_PROJECTION,
                    null, null, null);
            if (cursor != null)
            {
                bookmarksAndFolders = new BookmarkFolder();
                
                // ROOT FOLDER
                bookmarksAndFolders.setAll(0, 0, -1, "ROOT", 0l, 0l);
                
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    final String name = cursor.getString(0);
                    final String type = cursor.getString(1);
                    
                    if(asyncTask != null && asyncTask.isTaskCancelled())
                    {
                        Logger.info("BookmarkManager", "createBookmarkStructureFromStockBrowserV11, task is canceled");
                        break;
                    }
                    
                    BookmarkNode bookmarkStructure = composeBookmarkStructure(context,
                            BrowserContract.Bookmarks.CONTENT_URI_DEFAULT_FOLDER,
                            name,
                            type,
                            null, asyncTask);
                    
                    if(name == null)
                    {
                        final BookmarkFolder folderStructure = (BookmarkFolder)bookmarkStructure;
                        for(int i = 0; i < folderStructure.getChildCount(); i++)
                        {
                            bookmarksAndFolders.addChild(folderStructure.getChild(i));
                        }
                    } else
                    {
                        bookmarksAndFolders.addChild(bookmarkStructure);
                    }

                    cursor.moveToNext();
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        
        if(cursor != null)
        {
            cursor.close();
        }

        return bookmarksAndFolders;
	}
	
	private static Uri buildAccountUri(Uri baseUri, String accountType, String accountName)
    {
        return baseUri.buildUpon()
                .appendQueryParameter("acct_type", accountType)
                .appendQueryParameter("acct_name", accountName)
                .build();
    }
	
	private static BookmarkNode composeBookmarkStructure(Context context, Uri baseUrl, String name, String type, BookmarkFolder bookmarkStructure, AsyncTaskHandle asyncTask)
    {
        ContentResolver cr = context.getContentResolver();

        if (bookmarkStructure == null)
        {
            bookmarkStructure = new BookmarkFolder(0, 0, -1, name, System.currentTimeMillis(), 0, null);
        }

        Cursor cursor = null;
        try
        {
            cursor = cr.query(buildAccountUri(baseUrl, type, name),
                    BOOKMARK_PROJECTION,
                    null, null, null);
            if (cursor != null)
            {
                cursor.moveToFirst();
                long dateAdded = 0;
                long dateModified = 0;
                long nodeId = 0;
                long parentId = 0;
                while (!cursor.isAfterLast())
                {
                    if(asyncTask != null && asyncTask.isTaskCancelled())
                    {
                        Logger.info("BookmarkManager", "composeBookmarkStructure, task is cancelled");
                        break;
                    }
                    
                    String title = cursor.getString(2);
                    String url = cursor.getString(1);
                    dateAdded = cursor.getLong(4);
                    dateModified = cursor.getLong(5);
                    final boolean isFolder = cursor.getInt(3) != 0;
                    
                    if(isFolder)
                    {
                        final long parentBookmarkId = cursor.getLong(0);
                        Uri parentUri = ContentUris.withAppendedId(BrowserContract.Bookmarks.CONTENT_URI_DEFAULT_FOLDER, parentBookmarkId);
                        final BookmarkNode parentStructure = composeBookmarkStructure(context, parentUri, name, type, new BookmarkFolder(0, 0, -1, title, dateAdded, dateModified, null), asyncTask);
                        if(parentStructure != null)
                        {
                            bookmarkStructure.addChild(parentStructure);
                        }
                    } else
                    {
                        bookmarkStructure.addChild(new Bookmark(nodeId, parentId, -1, title, url, dateAdded, dateModified));
                    }
                    
                    cursor.moveToNext();
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        
        if(cursor != null)
        {
            cursor.close();
        }
        
        return bookmarkStructure;
    }
	
	/**
	 * 将收藏数据保存到指定的文件
	 * @param bookmarksAndFolders
	 * @param savedFilePath
	 * @return
	 * @throws IOException
	 */
	public static boolean saveBookmarksToFile(BookmarkFolder bookmarksAndFolders, String savedFilePath)
			throws IOException
	{
		boolean result = false;
		if (bookmarksAndFolders == null || savedFilePath == null)
		{
			return result;
		}

		Logger.info("BookmarkManager", "save bookmarks to file=" + savedFilePath);

		File outputFile = new File(savedFilePath);
		File outputDir = outputFile.getParentFile();
		if (outputDir.exists() && outputDir.isDirectory() || outputDir.mkdirs())
		{
			FileWriter fileWriter = new FileWriter(outputFile, false);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			try
			{

			bufferedWriter
					.write("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n"
							+ "<!-- This is an automatically generated file.\n"
							+ "It will be read and overwritten.\n"
							+ "Do Not Edit! -->\n"
							+ "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n"
							+ "<TITLE>Bookmarks</TITLE>\n" + "<H1>Bookmarks</H1>\n"
							+ "<DL><p>\n");

			final int bookmarkCount = bookmarksAndFolders.getChildCount();
			for (int i = 0; i < bookmarkCount; i++)
			{
			    final BookmarkNode item = bookmarksAndFolders.getChild(i);
				if (!writeBookmarkItem(bufferedWriter, item, 1))
				{
					Logger.error("BookmarkManager", "save sub item failed");
					return result;
				}
			}

			bufferedWriter.write("</DL><p>\n");
			bufferedWriter.flush();
			bufferedWriter.close();
			fileWriter.close();
			result = true;
			} finally
			{
				bufferedWriter.close();
			}
		} else
		{
			Logger.error("BookmarkManager", "create dir failed, path=" + outputDir.getAbsolutePath());
		}

		return result;
	}

	/**
	 * 讲收藏保存到指定的文件
	 * @param bufferedWriter
	 * @param item
	 * @param indentLevel
	 * @return
	 * @throws IOException
	 */
	private static boolean writeBookmarkItem(BufferedWriter bufferedWriter, BookmarkNode item,
			int indentLevel) throws IOException
	{
		boolean result = false;

		if (bufferedWriter == null || item == null)
		{
			return result;
		}

		result = true;

		// it's a bookmark
		if (2 == item.getType())
		{
			Bookmark bookmark = (Bookmark) item;
			StringBuilder sb = new StringBuilder();

			String title = HtmlEntities.escapeHtml(bookmark.getTitle());

			sb.append(repeatChar('\t', indentLevel)).append("<DT><A HREF=\"")
					.append(bookmark.getUrl()).append("\" ADD_DATE=\"")
					.append(bookmark.getDateAdded()).append("\" LAST_MODIFIED=\"")
					.append(bookmark.getDateModified()).append("\">").append(title)
					.append("</A>\n");

			bufferedWriter.write(sb.toString());
		}
		// it's a folder
		else if (1 == item.getType())
		{
			BookmarkFolder folder = (BookmarkFolder) item;

			StringBuilder sb = new StringBuilder();

			String title = HtmlEntities.escapeHtml(folder.getTitle());

			sb.append(repeatChar('\t', indentLevel)).append("<DT><H3 FOLDED ADD_DATE=\"")
					.append(folder.getDateAdded()).append("\">").append(title).append("</H3>")
					.append('\n').append(repeatChar('\t', indentLevel)).append("<DL><p>\n");

			bufferedWriter.write(sb.toString());

			final int bookmarkCount = folder.getChildCount();
			for (int i = 0; i < bookmarkCount; i++)
			{
			    final BookmarkNode childItem = folder.getChild(i);
				if (!writeBookmarkItem(bufferedWriter, childItem, indentLevel + 1))
				{
					return false;
				}
			}

			sb = new StringBuilder();
			sb.append(repeatChar('\t', indentLevel)).append("</DL><p>\n");

			bufferedWriter.write(sb.toString());
		} else
		{
			result = false;
			Logger.warn("BookmarkManager", "save one item failed, unknown type");
		}

		return result;
	}

	/**
	 * 将收藏数据导入到浏览器收藏夹数据库中
	 * @param cr
	 * @param bookmarksAndFolders
	 * @return
	 */
    public static boolean importBookmarks(Context context, ContentResolver cr, BookmarkNode bookmarksAndFolders, AsyncTaskHandle asyncTask)
    {
        boolean result = false;

        if (cr == null)
        {
            return result;
        }

        if (bookmarksAndFolders == null)
        {
            Logger.info("BookmarkManager", "no bookmarks need to be imported");
            result = true;
        } else
        {
            // load existing bookmarks first
            BookmarkNode existingBookmarksAndFolders = createStructureFromDb(cr, asyncTask);
            if(existingBookmarksAndFolders == null)
            {
                Logger.info("BookmarkManager", "there's no bookmarks in DB"); 
            }
            
            // sync new bookmarks
            result = saveFolderToFolder(context, cr, (BookmarkFolder) bookmarksAndFolders, 
                    (BookmarkFolder) existingBookmarksAndFolders, asyncTask);
        }

        return result;
    }

    private static boolean saveFolderToFolder(Context context, ContentResolver cr, BookmarkFolder src, BookmarkFolder dest, AsyncTaskHandle asyncTask)
    {
        boolean bookmarkValid = false;
        
        if(src != null && dest != null)
        {
            bookmarkValid = true;
        } else
        {
            Logger.warn("BookmarkManager", "saveBookmarksFromFolderToFolder scr or dest is null!!!");
            return bookmarkValid;
        }
        
        final int srcChildCount = src.getChildCount();
        for(int i = 0; i < srcChildCount; i++)
        {
            if(asyncTask != null && asyncTask.isTaskCancelled())
            {
                Logger.info("BookmarkManager", "saveBookmarksFromFolderToFolder, task is cancelled");
                break;
            }
            
            final BookmarkNode srcChild = src.getChild(i);

            BookmarkNode existingItem = findExistingNode(srcChild, dest);
            if(existingItem == null)
            {
                Logger.info("BookmarkManager", "create new item=" + srcChild.getTitle());
                if (2 == srcChild.getType())
                {                    
                    Bookmark bookmark = (Bookmark)srcChild;
                    Uri existingUri = BookmarkUtils.findBookmarkUri(cr, bookmark.getUrl());
                    if(existingUri != null)
                    {
                        Logger.info("BookmarkManager", "saveBookmarksFromFolderToFolder url is founded, skip, url=" + bookmark.getUrl());
                    } else
                    {
                        Uri bookmarkUri = BookmarkUtils.addBookmark(context, cr,
                                bookmark.getUrl(), bookmark.getTitle(), null,
                                false, 1, dest.getNodeId(), false);
                        Logger.info("BookmarkManager", "create bookmark for title="+bookmark.getTitle() + ", uri=" + bookmarkUri);
                    }
                } else if (1 == srcChild.getType())
                {
                    BookmarkFolder folder = (BookmarkFolder)srcChild;
                    Uri folderUri = addFolderAtLastPosition(context, cr, folder, dest.getNodeId());
                    Logger.info("BookmarkManager", "create folder for title=" + folder.getTitle() + ", uri=" + folderUri);
                    if(folderUri != null)
                    {
                        boolean syncResult = saveFolderIntoFolderId(context, cr, folder, ContentUris.parseId(folderUri), asyncTask);
                        Logger.info("BookmarkManager", "sync folder bookmarks result=" + syncResult);
                    }
                }
            } else
            {
                if(2 == existingItem.getType())
                {
                    Logger.info("BookmarkManager", "find existing bookmark, skip url=" + ((Bookmark)existingItem).getUrl());
                } else if(1 == existingItem.getType())
                {
                    BookmarkFolder newFolder = (BookmarkFolder)srcChild;
                    BookmarkFolder targetExistingFolder = (BookmarkFolder)existingItem;
                    Logger.info("BookmarkManager", "find existing folder item=" + targetExistingFolder.getTitle());
                    boolean syncResult = saveFolderToFolder(context, cr, newFolder, targetExistingFolder, asyncTask);
                    Logger.warn("BookmarkManager", "save bookmark from folder to folder result=" + syncResult);
                }
            }
        }
        
        return true;
    }
    

    private static boolean saveFolderIntoFolderId(Context context, ContentResolver cr, BookmarkFolder src, long parentFolderId, AsyncTaskHandle asyncTask)
    {
        if(src == null)
        {
            Logger.warn("BookmarkManager", "saveBookmarksFromFolderToFolder src is null");
            return false;
        }
        
        final int srcChildCount = src.getChildCount();
        for(int i = 0; i < srcChildCount; i++)
        {
            if(asyncTask != null && asyncTask.isTaskCancelled())
            {
                Logger.info("BookmarkManager", "saveBookmarksFromFolderToFolder, task is cancelled");
                break;
            }
            
            final BookmarkNode srcChild = src.getChild(i);

            if (2 == srcChild.getType())
            {                    
                Bookmark bookmark = (Bookmark)srcChild;
                Uri existingUri = BookmarkUtils.findBookmarkUri(cr, bookmark.getUrl());
                if(existingUri != null)
                {
                    Logger.info("BookmarkManager", "saveBookmarksFromFolderToFolder url is founded, skip, url=" + bookmark.getUrl());
                } else
                {
                    Uri bookmarkUri = BookmarkUtils.addBookmark(context, cr,
                            bookmark.getUrl(), srcChild.getTitle(), null,
                            false, 1, parentFolderId, false);
                    Logger.info("BookmarkManager", "save bookmark into folder=" + parentFolderId+", uri=" + bookmarkUri);
                }
            } else if (1 == srcChild.getType())
            {
                BookmarkFolder folder = (BookmarkFolder)srcChild;
                Uri folderUri = addFolderAtLastPosition(context, cr, folder, parentFolderId);
                Logger.info("BookmarkManager", "create folder for title=" + folder.getTitle() + ", uri=" + folderUri);
                if(folderUri != null)
                {
                    boolean syncResult = saveFolderIntoFolderId(context, cr, folder, ContentUris.parseId(folderUri), asyncTask);
                    Logger.info("BookmarkManager", "sync folder bookmarks result=" + syncResult);
                }
            }
        }
        return true;
    }

    
    private static BookmarkNode findExistingNode(BookmarkNode srcItem, BookmarkFolder existingBookmarksAndFolders)
    {
        final int currentLevelChildCount = existingBookmarksAndFolders.getChildCount();
        for(int i = 0; i < currentLevelChildCount; i++)
        {
            final BookmarkNode destChild = existingBookmarksAndFolders.getChild(i);
            int destChildType = destChild.getType();
            int srcItemType = srcItem.getType();
            
            if(srcItemType != destChildType)
            {
                continue;
            }
            
            if(srcItemType == 2)
            {
                BookmarkNode bookmark = destChild;
                if(((Bookmark)srcItem).getUrl().equals(((Bookmark)bookmark).getUrl()))
                {
                    return destChild;
                }
            } else if(srcItemType == 1)
            {
                BookmarkFolder item = (BookmarkFolder)destChild;
                if(((BookmarkFolder)srcItem).getTitle().equals(item.getTitle()))
                {
                    return destChild;
                }
            }
        }
        
        return null;
    }

    private static Uri addFolderAtLastPosition(Context context, ContentResolver cr, BookmarkFolder inFolder, long nodeId)
    {
        Logger.info("BookmarkManager", "add folder at last position foldername=" + inFolder.getTitle() + ", folderid=" + nodeId);
        boolean needCreate = false;
        BookmarkFolder existingFolderItem = null;
        BookmarkFolder[] result = BookmarkUtils.findFolders(context, inFolder.getTitle(), nodeId);
        if(result != null && result.length != 0)
        {
            existingFolderItem = result[0];
        } else
        {
            needCreate = true;
        }

        Uri inFolderUri = null;
        if(needCreate)
        {
            inFolderUri = BookmarkUtils.addFolder(context, cr, inFolder.getTitle(), nodeId, inFolder.getDateAdded(), inFolder.getDateModified(), null, null, false);
        } else
        {
            inFolderUri = ContentUris.withAppendedId(BookmarkContract.CONTENT_URI, existingFolderItem.getNodeId());
        }
        
        return inFolderUri;
    }
	
    // repeat for specified 'count' times
    private static String repeatChar(char ch, int count)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++)
        {
            sb.append(ch);
        }

        return sb.toString();
    }
   
    /**
     * 通过URL地址查找指定的收藏
     * @param context
     * @param url
     * @return
     */
    public static BookmarkRecord findFirstBookmark(Context context, String url)
	{
		BookmarkRecord result = null;

		if (context == null || TextUtils.isEmpty(url))
		{
			return result;
		}

		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = BookmarkContract.queryHistoryByUrl(contentResolver, url);
		if (cursor != null)
		{
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
			{
				if (cursor.getInt(3) == 0)
				{
					result = new BookmarkRecord(cursor.getLong(0), cursor
							.getString(4), cursor.getString(1),
							cursor.getLong(8), cursor.getLong(2), cursor
									.getInt(9));
					break;
				}
			}

			cursor.close();
			cursor = null;
		}

		return result;
	}

    /**
     * Load a folder from DB by its id
     *
     * @return the folder, or null if it isn't found or the item isn't a
     *         folder.
     */
    public static BookmarkFolder loadFolderById(Context context, long id)
    {
        BookmarkFolder loadedItem = null;

        ContentResolver cr = context.getContentResolver();
        Cursor c = queryBookmarkById(cr, id);

        if (c != null && c.moveToFirst())
        {
            int isFolder = c.getInt(3);
            int position = c.getInt(6);
            if(1 == isFolder && 1 == position)
            {
                loadedItem = new BookmarkFolder(c.getLong(0),
                        c.getLong(5), 
                        c.getInt(7), 
                        c.getString(4),
                        c.getLong(8), 
                        c.getLong(2), null);
            }
        }

        if(c != null)
        {
            c.close();
        }
        
        return loadedItem;
    }
    
    /**
    * Query bookmarks and folders from DB with the given selection
    *
    * @return the loaded bookmarks and folders, or null if the query fails.
    */
    public static ArrayList<BookmarkNode> queryBookmarks(Context context, String where, String[] selectionArgs, String orderBy)
    {
        ArrayList<BookmarkNode> result = null;

        Cursor cursor = null; 
        try
        {
            cursor = context.getContentResolver().query(BookmarkContract.CONTENT_URI, 
                    BookmarkContract.PROJECTION, where, selectionArgs, orderBy);
            if(cursor != null)
            {
                result = new ArrayList<BookmarkNode>();
                cursor.moveToFirst();
                while(!cursor.isAfterLast())
                {
                    BookmarkNode item = null;
                    int isFolder = cursor.getInt(3);
                    int pos = cursor.getInt(6);
                    if(1 == isFolder)
                    {
                        if(1 == pos)
                        {
                            item = new BookmarkFolder(cursor.getLong(0),
                                    cursor.getLong(5), 
                                    cursor.getInt(7), 
                                    cursor.getString(4),
                                    cursor.getLong(8), 
                                    cursor.getLong(2), 
                                    null);
                        } else if(0 == pos)
                        {
                            item = new Bookmark(cursor.getLong(0),
                                    cursor.getLong(5), 
                                    cursor.getInt(7), 
                                    cursor.getString(4),
                                    cursor.getString(1),
                                    cursor.getLong(8),
                                    cursor.getLong(2));
                        }
                        
                        if(item != null)
                        {
                            result.add(item);
                        }
                    }
                    
                    cursor.moveToNext();
                }
            }
        } catch(Exception e)
        {
            e.printStackTrace();
            result = null;
        }
        
        if(cursor != null)
        {
            cursor.close();
        }
        
        return result;
    }

    public static Cursor queryBookmarkById(ContentResolver cr, long id)
    {
        Cursor c = null;
        
        try
        {
            final String where = "_id == ?";
            String[] selectionArgs = new String[]{String.valueOf(id)};
            c = cr.query(BookmarkContract.CONTENT_URI, BookmarkContract.PROJECTION, where, selectionArgs, null);
        } catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return c;
    }
	
    /**
     * Delete an item by its id
     * @param cr
     * @param itemId
     * @return
     */
    public static boolean deleteBookmarkById(ContentResolver cr, long itemId)
    {
        return deleteBookmarks(cr, "_id==" + itemId);
    }
    

    /**
     * Delete a bookmark set by given selection 
     * @param cr
     * @param selection
     * @return indicate if delete operation is done successfully
     */
    public static boolean deleteBookmarks(ContentResolver cr, String selection)
    {
        boolean isDeleted = true;

        // an empty selection deletes nothing
        if (selection.length() != 0)
        {
            cr.delete(BookmarkContract.CONTENT_URI, selection, null);
        }

        return isDeleted;
    }


    private static void fillTree(Cursor cursor, BookmarkFolder inFolder, AsyncTaskHandle asyncTask) {
      if(cursor == null || inFolder == null) {
          return;
      }

      ArrayList<Integer> cursorPositions = findPositionsByParent(cursor, inFolder.getNodeId());

      if(cursorPositions == null) {
          return;
      }

      for (Integer position : cursorPositions)
      {
          if(asyncTask != null && asyncTask.isTaskCancelled())
          {
              Logger.info("BookmarkManager", "fillTree, task is cancelled");
              break;
          }

          cursor.moveToPosition(position);
          
          int isSubFolder = cursor.getInt(6);
          long date = cursor.getLong(8);
          long modified = cursor.getLong(2);
          long id = cursor.getLong(0);
          int leaf = cursor.getInt(7);
          long parent = cursor.getLong(5);
          String title = cursor.getString(4);

          String url = "";
          BookmarkFolder subFolder = null;
          if (isSubFolder == 1) {
              subFolder = new BookmarkFolder();
              subFolder.setAll(id, parent, leaf, title, date, modified);
              inFolder.addChild(subFolder);
              fillTree(cursor, subFolder, asyncTask);
          } else {
              url = cursor.getString(1);
              Bookmark childItem = new Bookmark();

              childItem.setAllWithUrl(id, parent, leaf, title, url, date, modified);
              inFolder.addChild(childItem);
          }
          
      }
    }

    private static ArrayList<Integer> findPositionsByParent(Cursor data, long parentID){
      ArrayList<Integer> cursorPositions = null;
      if (data != null && data.moveToFirst()) {
          cursorPositions = new ArrayList<Integer>();
          do {
              if (data.getInt(5) == parentID) {
                  cursorPositions.add(data.getPosition());
              }
          } while (data.moveToNext());
      }

      return cursorPositions;
    }
}
