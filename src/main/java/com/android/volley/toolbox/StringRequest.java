package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;

/**
 * Request that decodes the response body to a String and hands it to the listener.
 */
public class StringRequest extends Request<String>
{
  private final Response.Listener<String> mListener;

  public StringRequest(int paramInt, String paramString, Response.Listener<String> paramListener, Response.ErrorListener paramErrorListener)
  {
    super(paramInt, paramString, paramErrorListener);
    this.mListener = paramListener;
  }

  public StringRequest(String paramString, Response.Listener<String> paramListener, Response.ErrorListener paramErrorListener)
  {
    // Method code 0 is built as a GET by createHttpRequest.
    this(0, paramString, paramListener, paramErrorListener);
  }

  @Override
  protected void deliverResponse(String paramString)
  {
    this.mListener.onResponse(paramString);
  }

  @Override
  protected Response<String> parseNetworkResponse(NetworkResponse paramNetworkResponse)
  {
    String str1;
    try
    {
      str1 = new String(paramNetworkResponse.data, HttpHeaderParser.parseCharset(paramNetworkResponse.headers));
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException)
    {
      // If the charset from the headers is not supported, the body is decoded with the platform
      // default charset.
      str1 = new String(paramNetworkResponse.data);
    }
    // The cache entry is built from the response headers.
    return Response.success(str1, HttpHeaderParser.parseCacheHeaders(paramNetworkResponse));
  }
}
