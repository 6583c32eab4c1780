package com.android.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HttpStack built on an Apache HttpClient. Each call builds a request for the method code, copies
 * headers, applies timeouts and runs it on the shared client.
 */
public class HttpClientStack
  implements HttpStack
{
  protected final HttpClient httpClient;

  public HttpClientStack(HttpClient paramHttpClient)
  {
    this.httpClient = paramHttpClient;
  }

  private static void addHeaders(HttpUriRequest paramHttpUriRequest, Map<String, String> paramMap)
  {
    Iterator localIterator = paramMap.keySet().iterator();
    while (localIterator.hasNext())
    {
      String str = (String)localIterator.next();
      paramHttpUriRequest.setHeader(str, (String)paramMap.get(str));
    }
  }

  /**
   * When getBody returns null no entity is set, so the request is sent with no body even though a
   * Content-Type header was already added.
   */
  private static void addBody(HttpEntityEnclosingRequestBase paramHttpEntityEnclosingRequestBase, Request<?> paramRequest)
    throws AuthFailureError
  {
    byte[] arrayOfByte = paramRequest.getBody();
    if (arrayOfByte != null)
      paramHttpEntityEnclosingRequestBase.setEntity(new ByteArrayEntity(arrayOfByte));
  }

  /**
   * Maps the request's method code to an HttpClient request class; an unknown code throws
   * IllegalStateException. Headers are added later by performRequest, not here.
   */
  static HttpUriRequest createHttpRequest(Request<?> paramRequest, Map<String, String> paramMap)
    throws AuthFailureError
  {
    Object localObject;
    switch (paramRequest.getMethod())
    {
    case -1:
      // POST when the request carries a post body, otherwise GET
      byte[] arrayOfByte = paramRequest.getPostBody();
      if (arrayOfByte != null)
      {
        localObject = new HttpPost(paramRequest.getUrl());
        ((HttpPost)localObject).addHeader("Content-Type", paramRequest.getPostBodyContentType());
        ((HttpPost)localObject).setEntity(new ByteArrayEntity(arrayOfByte));
        break;
      }
      localObject = new HttpGet(paramRequest.getUrl());
      break;
    case 0:
      localObject = new HttpGet(paramRequest.getUrl());
      break;
    case 1:
      localObject = new HttpPost(paramRequest.getUrl());
      ((HttpPost)localObject).addHeader("Content-Type", paramRequest.getBodyContentType());
      addBody((HttpEntityEnclosingRequestBase)localObject, paramRequest);
      break;
    case 2:
      localObject = new HttpPut(paramRequest.getUrl());
      ((HttpPut)localObject).addHeader("Content-Type", paramRequest.getBodyContentType());
      addBody((HttpEntityEnclosingRequestBase)localObject, paramRequest);
      break;
    case 3:
      localObject = new HttpDelete(paramRequest.getUrl());
      break;
    case 4:
      localObject = new HttpHead(paramRequest.getUrl());
      break;
    case 5:
      localObject = new HttpOptions(paramRequest.getUrl());
      break;
    case 6:
      localObject = new HttpTrace(paramRequest.getUrl());
      break;
    case 7:
      localObject = new HttpPatch(paramRequest.getUrl());
      ((HttpPatch)localObject).addHeader("Content-Type", paramRequest.getBodyContentType());
      addBody((HttpEntityEnclosingRequestBase)localObject, paramRequest);
      break;
    default:
      throw new IllegalStateException("Unknown request method.");
    }
    return (HttpUriRequest)localObject;
  }

  @Override
  public HttpResponse performRequest(Request<?> paramRequest, Map<String, String> paramMap)
    throws IOException, AuthFailureError
  {
    HttpUriRequest localHttpUriRequest = createHttpRequest(paramRequest, paramMap);
    // The extra map goes first and the request's own headers second. setHeader replaces by name,
    // so a request header overrides an extra header with the same name.
    addHeaders(localHttpUriRequest, paramMap);
    addHeaders(localHttpUriRequest, paramRequest.getHeaders());
    // The subclass hook runs before the timeouts are set, so the two timeouts below replace any
    // values it puts in the params.
    onPrepareRequest(localHttpUriRequest);
    HttpParams localHttpParams = localHttpUriRequest.getParams();
    int i = paramRequest.getTimeoutMs();
    // The connect timeout is always 5000 ms. Only the socket read timeout follows the request's
    // getTimeoutMs.
    HttpConnectionParams.setConnectionTimeout(localHttpParams, 5000);
    HttpConnectionParams.setSoTimeout(localHttpParams, i);
    return this.httpClient.execute(localHttpUriRequest);
  }

  protected void onPrepareRequest(HttpUriRequest paramHttpUriRequest)
    throws IOException
  {
  }

  // HttpClient has no PATCH request class, so it is provided here
  public static final class HttpPatch extends HttpEntityEnclosingRequestBase
  {
    /**
     * This constructor leaves the URI unset, so the caller must set it before the request is
     * executed.
     */
    public HttpPatch()
    {
    }

    /**
     * URI.create throws IllegalArgumentException if the URL is malformed.
     */
    public HttpPatch(String paramString)
    {
      setURI(URI.create(paramString));
    }

    public String getMethod()
    {
      return "PATCH";
    }
  }
}
