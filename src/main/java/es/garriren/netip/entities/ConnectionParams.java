/*
 * Mutable description of an HTTP request: method, query parameters, form fields, headers and a raw
 * body. The chainable setters return this. Both setPost overloads switch the method to POST when
 * the content they are given is non-empty.
 */
package es.garriren.netip.entities;

import java.util.HashMap;
import java.util.Map;

public class ConnectionParams {

    public String method;
    public Map<String, String> get;
    public Map<String, Object> post;
    public Map<String, String> headers;
    public String rawPost;

    public ConnectionParams() {
        //Vacio
    }

    /**
     * The three maps are copied into new HashMaps, so later puts on either object don't affect the
     * other; map values and strings stay shared. A null source leaves every field null.
     */
    public ConnectionParams( final ConnectionParams params ) {

        if ( params != null ) {

            this.method = params.method;

            if ( params.get != null ) {
                this.get = new HashMap<>( params.get );
            }

            if ( params.post != null ) {
                this.post = new HashMap<>( params.post );
            }

            if ( params.headers != null ) {
                this.headers = new HashMap<>( params.headers );
            }

            this.rawPost = params.rawPost;

        }

    }

    public ConnectionParams setMethod( String method ) {
        this.method = method;
        return this;
    }

    public ConnectionParams setGet( Map<String, String> vars ) {
        this.get = vars;
        return this;
    }

    /**
     * Example: method "GET" plus {"a":"1"} becomes "POST", while an empty or null map leaves the
     * method unchanged. The map is stored by reference.
     */
    public ConnectionParams setPost( Map<String, Object> vars ) {
        this.post = vars;
        if ( ( this.method == null || !this.method.equalsIgnoreCase( "POST" ) ) && ( this.post != null && this.post.size() > 0 ) ) {
            this.method = "POST";
        }
        return this;
    }

    public ConnectionParams setPost( String content ) {
        this.rawPost = content;
        // Whitespace-only content such as "  " is stored but does not change the method.
        if ( ( this.method == null || !this.method.equalsIgnoreCase( "POST" ) ) && ( this.rawPost != null && this.rawPost.trim().length() > 0 ) ) {
            this.method = "POST";
        }
        return this;
    }

    public ConnectionParams setHeaders( Map<String, String> vars ) {
        this.headers = vars;
        return this;
    }

    @Override
    public String toString() {
        // Empty parts are omitted, and each part that is kept begins with a comma, e.g.
        // {ConnectionParams.[,method:GET]}.
        return "{" + this.getClass().getSimpleName() + ".[" +
                ( this.method == null || this.method.length() == 0 ? "" : ",method:" + this.method ) +
                ( this.get == null || this.get.size() == 0 ? "" : ",get:" + this.get ) +
                ( this.post == null || this.post.size() == 0 ? "" : ",post:" + this.post ) +
                ( this.headers == null || this.headers.size() == 0 ? "" : ",headers:" + this.headers ) +
                ( this.rawPost == null || this.rawPost.length() == 0 ? "" : ",rawPost:" + this.rawPost ) +
                "]}";
    }

}
