/*
 * Sends a Volley request through an Apache HttpClient and returns the raw HttpResponse.
 * performRequest has createHttpRequest turn the request's integer method code into the matching
 * HttpClient request, with URL, Content-Type and body. It then copies the extra headers and the
 * request's own headers onto that request and calls the onPrepareRequest hook. Finally it sets the
 * timeouts and executes the request on the client held by this stack. HttpPatch supplies the PATCH
 * request type that the switch uses for code 7.
 */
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

public class HttpClientStack
  implements HttpStack
{
  /**
   * Client used for every request this stack sends; supplied by the caller.
   */
  protected final HttpClient httpClient;

  public HttpClientStack(HttpClient client)
  {
    this.httpClient = client;
  }

  /**
   * setHeader replaces an existing header of the same name, so a later call overrides an earlier
   * one for a shared name; a null map throws NullPointerException from keySet.
   */
  private static void addHeaders(HttpUriRequest httpRequest, Map<String, String> headers)
  {
    Iterator iterator = headers.keySet().iterator();
    while (iterator.hasNext())
    {
      String key = (String)iterator.next();
      httpRequest.setHeader(key, (String)headers.get(key));
    }
  }

  /**
   * A null body leaves the request without an entity, so it is sent with no content; an
   * AuthFailureError from getBody is passed up to the caller.
   */
  private static void addBody(HttpEntityEnclosingRequestBase httpRequest, Request<?> request)
    throws AuthFailureError
  {
    byte[] body = request.getBody();
    if (body != null)
      httpRequest.setEntity(new ByteArrayEntity(body));
  }

  /**
   * Maps the method code to a request class: -1 picks POST or GET by the post body, 0 GET, 1 POST,
   * 2 PUT, 3 DELETE, 4 HEAD, 5 OPTIONS, 6 TRACE, 7 PATCH. Any other code throws
   * IllegalStateException. Only the body-carrying POST, PUT and PATCH requests get a Content-Type
   * header and an entity.
   */
  static HttpUriRequest createHttpRequest(Request<?> request, Map<String, String> additionalHeaders)
    throws AuthFailureError
  {
    Object httpRequest;
    switch (request.getMethod())
    {
    case -1:
      // POST when the request carries a post body, otherwise GET
      byte[] postBody = request.getPostBody();
      if (postBody != null)
      {
        httpRequest = new HttpPost(request.getUrl());
        ((HttpPost)httpRequest).addHeader("Content-Type", request.getPostBodyContentType());
        ((HttpPost)httpRequest).setEntity(new ByteArrayEntity(postBody));
        break;
      }
      httpRequest = new HttpGet(request.getUrl());
      break;
    case 0:
      httpRequest = new HttpGet(request.getUrl());
      break;
    case 1:
      httpRequest = new HttpPost(request.getUrl());
      ((HttpPost)httpRequest).addHeader("Content-Type", request.getBodyContentType());
      addBody((HttpEntityEnclosingRequestBase)httpRequest, request);
      break;
    case 2:
      httpRequest = new HttpPut(request.getUrl());
      ((HttpPut)httpRequest).addHeader("Content-Type", request.getBodyContentType());
      addBody((HttpEntityEnclosingRequestBase)httpRequest, request);
      break;
    case 3:
      httpRequest = new HttpDelete(request.getUrl());
      break;
    case 4:
      httpRequest = new HttpHead(request.getUrl());
      break;
    case 5:
      httpRequest = new HttpOptions(request.getUrl());
      break;
    case 6:
      httpRequest = new HttpTrace(request.getUrl());
      break;
    case 7:
      httpRequest = new HttpPatch(request.getUrl());
      ((HttpPatch)httpRequest).addHeader("Content-Type", request.getBodyContentType());
      addBody((HttpEntityEnclosingRequestBase)httpRequest, request);
      break;
    default:
      throw new IllegalStateException("Unknown request method.");
    }
    return (HttpUriRequest)httpRequest;
  }

  @Override
  public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
    throws IOException, AuthFailureError
  {
    // Headers are added after the request is built, extra headers first and then the request's
    // own, so on a name clash the request's value wins.
    HttpUriRequest httpRequest = createHttpRequest(request, additionalHeaders);
    addHeaders(httpRequest, additionalHeaders);
    addHeaders(httpRequest, request.getHeaders());
    // The subclass hook runs after the headers are set and before the timeouts, so it sees the
    // fully built request.
    onPrepareRequest(httpRequest);
    HttpParams httpParams = httpRequest.getParams();
    int timeoutMs = request.getTimeoutMs();
    // Connection setup is capped at a fixed 5000 ms, while the socket read timeout comes from the
    // request; for example, getTimeoutMs returning 2500 gives a 2500 ms read limit.
    HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
    HttpConnectionParams.setSoTimeout(httpParams, timeoutMs);
    return this.httpClient.execute(httpRequest);
  }

  /**
   * Empty by default so subclasses can adjust the request before it is sent; an IOException thrown
   * here aborts performRequest.
   */
  protected void onPrepareRequest(HttpUriRequest request)
    throws IOException
  {
  }

  // HttpClient has no PATCH request class, so it is provided here
  public static final class HttpPatch extends HttpEntityEnclosingRequestBase
  {
    public HttpPatch()
    {
    }

    public HttpPatch(String url)
    {
      // URI.create throws IllegalArgumentException on a malformed URL.
      setURI(URI.create(url));
    }

    /**
     * HttpClient writes this string as the method in the request line.
     */
    public String getMethod()
    {
      return "PATCH";
    }
  }
}
