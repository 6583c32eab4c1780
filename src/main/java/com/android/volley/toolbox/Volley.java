/*
 * Builds and starts a RequestQueue backed by a disk cache in the app's cache directory and by a
 * BasicNetwork over an HTTP stack. The shorter overloads pass a null stack and a cache size of -1,
 * which select the default stack and the default cache size.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley
{
  public static RequestQueue newRequestQueue(Context context)
  {
    return newRequestQueue(context, null);
  }

  public static RequestQueue newRequestQueue(Context context, HttpStack stack)
  {
    return newRequestQueue(context, stack, -1);
  }

  public static RequestQueue newRequestQueue(Context context, HttpStack stack, int maxDiskCacheBytes)
  {
    File cacheDir = new File(context.getCacheDir(), "volley");
    // Kept as the user agent if the package lookup throws NameNotFoundException.
    Object userAgent = "volley/0";
    try
    {
      String packageName = context.getPackageName();
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
      userAgent = packageName + "/" + packageInfo.versionCode;
    }
    catch (PackageManager.NameNotFoundException e)
    {
    }
    if (stack == null)
    {
      // API level 9 and above gets HurlStack; lower levels get HttpClientStack, the only path that
      // uses the user agent.
      if (Build.VERSION.SDK_INT >= 9)
        stack = new HurlStack();
      else
        stack = new HttpClientStack(AndroidHttpClient.newInstance((String)userAgent));
    }
    BasicNetwork network = new BasicNetwork(stack);
    RequestQueue queue;
    // Any value of -1 or less uses DiskBasedCache's default size.
    if (maxDiskCacheBytes <= -1)
      queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
    else
      queue = new RequestQueue(new DiskBasedCache(cacheDir, maxDiskCacheBytes), network);
    // The queue is already running when it is returned, so callers can add requests at once.
    queue.start();
    return queue;
  }
}
