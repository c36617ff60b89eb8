/*
 * Decodes a response body as text in the charset its headers name, reads it into clazz with Simple
 * XML and passes the object to listener. Parsing runs on Volley's network thread and delivery on
 * the main thread, so listeners can update views.
 */
package com.obmevo.android.gmu.networkutil.xml;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * A Volley request whose XML body is read into an instance of clazz by Simple XML. Subclasses
 * that override parseNetworkResponse use the same serializer.
 */
public class SimpleXmlRequest<T> extends Request<T> {

    /**
     * A new Persister for each request.
     */
    protected final Serializer serializer = new Persister();
    private final Class<T> clazz;
    private final Response.Listener<T> listener;

    public SimpleXmlRequest(int method, String url, Class<T> clazz,
            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.listener = listener;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // The result is not cached.
        try {
            String xml = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(serializer.read(clazz, xml), null);
        } catch (Exception e) {
            // Any failure, in decoding or in matching clazz's annotations, becomes a ParseError,
            // which Volley hands to the error listener instead of listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // Volley calls this only for a successful parse, and not once the request has been
        // cancelled.
        listener.onResponse(response);
    }
}
