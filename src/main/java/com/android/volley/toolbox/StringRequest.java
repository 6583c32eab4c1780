/*
 * Request that decodes the response body into a String and hands it to a listener.
 * parseNetworkResponse decodes the body with the charset named in the response headers and
 * attaches cache data derived from the same response. deliverResponse then passes the string to
 * the stored listener.
 */
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;

public class StringRequest extends Request<String>
{
  private final Response.Listener<String> mListener;

  public StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener)
  {
    super(method, url, errorListener);
    this.mListener = listener;
  }

  public StringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener)
  {
    // Method code 0, which createHttpRequest maps to GET.
    this(0, url, listener, errorListener);
  }

  @Override
  protected void deliverResponse(String response)
  {
    this.mListener.onResponse(response);
  }

  @Override
  protected Response<String> parseNetworkResponse(NetworkResponse response)
  {
    String parsed;
    try
    {
      parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
    }
    catch (UnsupportedEncodingException e)
    {
      // If the charset name is unsupported, decoding falls back to the platform default charset
      // instead of failing the request.
      parsed = new String(response.data);
    }
    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
  }
}
