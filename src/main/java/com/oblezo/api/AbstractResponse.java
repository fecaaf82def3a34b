package com.oblezo.api;

/**AbstractResponse
 * Base class for API responses; either a success or an error with a title and a message.
 */
public abstract class AbstractResponse {
    public static final String NETWORK_OFF = "Network off";
    public static final String SERVER_FAILED = "Server failed";
    public static final String SERVER_ERROR = "Server error";
    public static final String PARSING_FAILED = "Parsing failed";

    /** Indicates that the object just came from the cache */
    private boolean isFromCache;
    /**
     * Set when the object is built, so a response restored from cache carries the parse time, not
     * the original fetch time.
     */
    private final long time = System.currentTimeMillis();
    private final boolean isError;
    private final String errorMessage;
    private final String errorTitle;

    private Class<?> mErrorClass;
    /**
     * -1 means no HTTP code was set.
     */
    private int mHttpResponseCode = -1;
    private boolean isFromOAuth;

    /** Uses a OAuth scheme */
    public void setFromOAuth(boolean isFromOAuth) {this.isFromOAuth = isFromOAuth;}
    /** Uses a OAuth scheme */
    public boolean isFromOAuth() {return isFromOAuth;}

    /**
     * True only for OAuth responses with code 400 or 401; the default -1 never counts.
     */
    public boolean isOAuthFailed() {
        return isFromOAuth && (mHttpResponseCode==401 || mHttpResponseCode==400);
    }

    /**
     * Success constructor; both error fields stay null.
     */
    public AbstractResponse(){
        isError = false;
        errorMessage = null;
        errorTitle = null;
    }

    /**
     * Any response built this way is an error, even when the title and message are null.
     */
    public AbstractResponse(String errorTitle, String errorMessage){
        isError = true;
        this.errorTitle = errorTitle;
        this.errorMessage = errorMessage;
    }

    /** Indicates that the object just came from the cache */
    public boolean isFromCache() {
        return isFromCache;
    }

    /** Indicates that the object just came from the cache */
    public void setFromCache(boolean isFromCache) {
        this.isFromCache = isFromCache;
    }

    public long getTime(){
        return time;
    }

    public boolean isError() {
        return isError;
    }

    public boolean isSuccess() {
        return !isError;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorClass(Class<?> errorClass) {
        mErrorClass = errorClass;
    }

    public void setHttpResponseCode(int httpResponseCode) {
        mHttpResponseCode = httpResponseCode;
    }

    public int getHttpResponseCode(){
        return mHttpResponseCode;
    }

    public Class<?> getErrorClass() {
        return mErrorClass;
    }
}
