/*
 * Holds the parts of an HTTP request (method, query parameters, form fields, headers and a raw
 * body), set through chainable setters that return the same instance. A non-empty form map or raw
 * body switches the method to POST.
 */
package es.garriren.netip.entities;

import java.util.HashMap;
import java.util.Map;

public class HttpParams {
    public String method;
    public Map<String, String> get;
    public Map<String, Object> post;
    public Map<String, String> headers;
    public String rawPost;

    public HttpParams() {
    }
    /**
     * A null argument leaves every field null. Maps are copied shallowly, so the copy can gain or
     * lose keys without touching the source, while the values stay shared.
     */
    public HttpParams(HttpParams httpParams) {
        if (httpParams != null) {
            this.method = httpParams.method;
            this.get = httpParams.get==null? null : new HashMap<>(httpParams.get);
            this.post = httpParams.post==null? null : new HashMap<>(httpParams.post);
            this.headers = httpParams.headers==null? null : new HashMap<>(httpParams.headers);
            this.rawPost = httpParams.rawPost;
        }
    }

    public HttpParams setMethod(String method) {
        this.method = method;
        return this;
    }

    public HttpParams setGet(Map<String, String> get) {
        this.get = get;
        return this;
    }

    public HttpParams setPost(Map<String, Object> post) {
        this.post = post;
        // For example, "GET" with {"a":"1"} becomes "POST". A lowercase "post" is kept as written,
        // and a null or empty map leaves the method alone.
        if ((method==null || !method.equalsIgnoreCase("POST")) && (post!=null && post.size() > 0))
            method = "POST";
        return this;
    }

    public HttpParams setPost(String rawPost) {
        this.rawPost = rawPost;
        // A whitespace-only body such as "  " does not force POST.
        if ((method==null || !method.equalsIgnoreCase("POST")) && (rawPost!=null && rawPost.trim().length() > 0))
            method = "POST";
        return this;
    }

    public HttpParams setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    @Override
    public String toString() {
        // Null or empty fields are left out. Each included field starts with ", ", giving
        // "HttpParams:{, method:GET}".
        return getClass().getSimpleName() + ":{" +
                ((method != null && method.length() > 0) ? (", method:" + method) : "") +
                ((get != null && get.size() > 0) ? (", get:" + get) : "") +
                ((post != null && post.size() > 0) ? (", post:" + post) : "") +
                ((headers != null && headers.size() > 0) ? (", headers:" + headers) : "") +
                ((rawPost != null && rawPost.length() > 0) ? (", rawPost:" + rawPost) : "") +
                "}";
    }
}
