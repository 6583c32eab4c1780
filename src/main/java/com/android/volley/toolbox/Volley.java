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
  public static RequestQueue newRequestQueue(Context paramContext)
  {
    return newRequestQueue(paramContext, null);
  }

  public static RequestQueue newRequestQueue(Context paramContext, HttpStack paramHttpStack)
  {
    return newRequestQueue(paramContext, paramHttpStack, -1);
  }

  /**
   * Builds and starts a queue cached in a "volley" folder under the app cache directory. A value
   * of -1 or below uses DiskBasedCache's default; any other value is passed to DiskBasedCache.
   */
  public static RequestQueue newRequestQueue(Context paramContext, HttpStack paramHttpStack, int paramInt)
  {
    File localFile = new File(paramContext.getCacheDir(), "volley");
    // This is the user agent for the HttpClient path. It becomes package name, "/" and
    // versionCode, for example "pkg/12", and stays "volley/0" if the package lookup fails.
    Object localObject = "volley/0";
    try
    {
      String str = paramContext.getPackageName();
      PackageInfo localPackageInfo = paramContext.getPackageManager().getPackageInfo(str, 0);
      localObject = str + "/" + localPackageInfo.versionCode;
    }
    catch (PackageManager.NameNotFoundException localNameNotFoundException)
    {
    }
    if (paramHttpStack == null)
    {
      // API level 9 and above use HurlStack. Older levels use AndroidHttpClient, the only path
      // that reads the user agent.
      if (Build.VERSION.SDK_INT >= 9)
        paramHttpStack = new HurlStack();
      else
        paramHttpStack = new HttpClientStack(AndroidHttpClient.newInstance((String)localObject));
    }
    BasicNetwork localNetwork = new BasicNetwork(paramHttpStack);
    RequestQueue localRequestQueue;
    if (paramInt <= -1)
      localRequestQueue = new RequestQueue(new DiskBasedCache(localFile), localNetwork);
    else
      localRequestQueue = new RequestQueue(new DiskBasedCache(localFile, paramInt), localNetwork);
    // The queue is already started when it is returned, so callers must not start it again.
    localRequestQueue.start();
    return localRequestQueue;
  }
}
