/*
 * Describes one API call: a method code, a path appended to the client's base URL, an ordered list
 * of query parameters and an optional cacher. The client builds the URI with createHttpUri and
 * turns response text into a typed response with parseResponse. writePost and getPostLength let
 * subclasses supply a body. Caching stays off until enableCacher supplies a cacher.
 */
package com.oblezo.api;

import com.oblezo.api.cache.RequestCacher;
import com.oblezo.utils.EncodingUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class AbstractRequest<T extends AbstractResponse> {
    /**
     * Method codes kept in mType; the constructor accepts any int without checking it against
     * these.
     */
    public static final int POST = 0;
    public static final int GET = 1;
    public static final int PUT = 2;
    public static final int DELETE = 3;
    private final int mType;
    protected final String mUrlAppend;
    private final ArrayList<NameValuePair> mNameValuePairs;
    private boolean isCacheEnabled;
    private RequestCacher mRequestCacher;

    public AbstractRequest(String urlAppend, int type) {
        super();
        this.mNameValuePairs = new ArrayList<NameValuePair>(2);
        this.mUrlAppend = urlAppend;
        this.mType = type;
    }

    /** The value will be URL-encoded when the URI is built. */
    public final void addNameValuePair(String name, int value) {
        addNameValuePair(name, String.valueOf(value));
    }

    /**
     * Removes only the first pair with that name. The break after remove matters, because
     * continuing to iterate the list after removing would throw ConcurrentModificationException.
     */
    public final void removeNameValuePair(String name){
        for(NameValuePair nameValuePair : mNameValuePairs){
            if(name.equals(nameValuePair.getName())){
                mNameValuePairs.remove(nameValuePair);
                break;
            }
        }
    }

    /** The value will be URL-encoded when the URI is built. */
    public void addNameValuePair(String name, String value) {
        mNameValuePairs.add(new BasicNameValuePair(name, value));
    }

    public final void clearNameValuePairs(){
        mNameValuePairs.clear();
    }

    public final List<NameValuePair> getNameValuePairs() {
        // Read-only view, so later add, remove or clear calls show through it.
        return Collections.unmodifiableList(mNameValuePairs);
    }

    public final int getType() {
        return mType;
    }

    public final String getUrl() {
        return mUrlAppend;
    }

    public boolean isCacheEnabled() {
        return isCacheEnabled;
    }

    public RequestCacher getRequestCacher() {
        return mRequestCacher;
    }

    public void enableCacher(RequestCacher requestCacher) {
        mRequestCacher = requestCacher;
        this.isCacheEnabled = true;
    }

    /**
     * By default nothing is written and the body length is 0; both methods are overridable.
     */
    public void writePost(OutputStream os) throws IOException{
    }

    public int getPostLength() {
        return 0;
    }

    protected String createHttpUri(String baseUrl) {
        StringBuilder builder = new StringBuilder(baseUrl);
        builder.append(mUrlAppend);
        final ArrayList<NameValuePair> nameValuePairs = mNameValuePairs;
        final int size = nameValuePairs.size();
        // With no pairs, no '?' is added and the result is just the base URL plus the path.
        if (size > 0) {
            builder.append('?');
            for (NameValuePair pair : nameValuePairs) {
                // Only values are encoded; names go in as given. For example, base "B", path
                // "/list" and pairs a=1, b=2 give "B/list?a=" + encode("1") + "&b=" + encode("2"),
                // once the trailing '&' is deleted.
                builder.append(pair.getName()).append('=').append(EncodingUtils.encode(pair.getValue())).append('&');
            }
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    public abstract T createErrorResponse(String title, String message);

    public abstract T parseResponse(String responseText) throws Exception;

    public T createEmptyResult(){
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
