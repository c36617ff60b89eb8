/*
 * Stand-in for Volley's HttpHeaderParser: no served Volley has parseIgnoreCacheHeaders. Only the
 * two members the app calls are here; this class takes the place of the served Volley's one.
 */
package com.android.volley.toolbox;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;

import java.util.Map;

public class HttpHeaderParser {

    /**
     * The charset named in the Content-Type header, or ISO-8859-1 where none is named.
     */
    public static String parseCharset(Map<String, String> headers) {
        // A null map gives ISO-8859-1 here, where Volley's parseCharset reads the map without a
        // null check.
        String contentType = headers == null ? null : headers.get("Content-Type");
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String[] pair = param.trim().split("=");
                if (pair.length == 2 && pair[0].equalsIgnoreCase("charset")) {
                    return pair[1];
                }
            }
        }
        return "ISO-8859-1";
    }

    /**
     * A cache entry that ignores the response's cache headers: it needs a refresh after
     * softExpireSeconds and expires after expireSeconds, both counted from now.
     */
    public static Cache.Entry parseIgnoreCacheHeaders(NetworkResponse response,
            long softExpireSeconds, long expireSeconds) {
        long now = System.currentTimeMillis();
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = response.headers == null ? null : response.headers.get("ETag");
        entry.serverDate = now;
        entry.softTtl = now + softExpireSeconds * 1000;
        entry.ttl = now + expireSeconds * 1000;
        entry.responseHeaders = response.headers;
        return entry;
    }
}
