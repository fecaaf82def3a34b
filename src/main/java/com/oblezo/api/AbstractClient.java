/*
 * Runs API requests against a base URL, answering from the request's cache when it can and
 * otherwise handing off to the subclass's executeInner. The read helper turns a network response
 * stream into a parsed response. While reading, it copies each line to the request's cacher, calls
 * the onReadStep hook and finally parses the text through the request. A fixed-size executor is
 * held for running aborts, and stop sets the shutdown flag and shuts that executor down.
 */
package com.oblezo.api;

import android.util.Log;

import com.oblezo.api.cache.RequestCacher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**This module lets you make API requests to remote server as well as receive api.response objects
 */

public abstract class AbstractClient <RequestObject> {

    public static final int TIMEOUT = 6000;
    public static final int SO_TIMEOUT = 6000;


    private String mBaseUrl;

    private final ThreadPoolExecutor mAbortExecutor;
    private boolean isOnShutdown;

    public AbstractClient(String baseUrl){
        super();
        // Four fixed threads with an unbounded queue, so aborts beyond four wait in the queue
        // instead of being rejected until stop shuts the executor down.
        this.mAbortExecutor = new ThreadPoolExecutor(4, 4, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        mBaseUrl = baseUrl;
    }

    public final void setBaseUrl(String url){
        mBaseUrl = url;
    }

    public final String getBaseUrl(){
        return mBaseUrl;
    }

    public final boolean isOnShutdown() {
        return isOnShutdown;
    }

    protected final ThreadPoolExecutor getAbortExecutor() {
        return mAbortExecutor;
    }

    protected final String createHttpUri(AbstractRequest<? extends AbstractResponse> request) {
        return request.createHttpUri(mBaseUrl);
    }

    protected abstract <T extends AbstractResponse> T executeInner (AbstractRequest<? extends AbstractResponse> request, AbstractClientRequest<RequestObject> clientRequest);

    /**
     * Returns a cached response only when several conditions all hold: caching is enabled, the
     * cacher is not in save-only mode, its stream is non-null, the stored text reads without
     * IOException, and it parses to a non-null response. Any other outcome falls through to
     * executeInner.
     */
    public <T extends AbstractResponse> T execute(AbstractRequest<? extends AbstractResponse> request, AbstractClientRequest<RequestObject> clientRequest) {

        StringBuilder responseBuilder = new StringBuilder();
        String responseText;
        boolean isCacheOn = request.isCacheEnabled();
        Log.v(getClass().getSimpleName(), "execute: "+request.createHttpUri(mBaseUrl));
        T response;
        Log.v(getClass().getSimpleName(), "read: isCacheOn="+isCacheOn);
        if (isCacheOn && !request.getRequestCacher().isOnlySaveMode()) {
            InputStream stream = request.getRequestCacher().getInputStream();
            if (stream != null) {
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new InputStreamReader(stream, "utf-8"));
                    String line;
                    // Lines are joined with no separator, so newlines are dropped; for example,
                    // the lines "ab" and " cd " become "ab cd " and then "ab cd" after trim.
                    while ((line = br.readLine()) != null)
                        responseBuilder.append(line);

                    responseText = responseBuilder.toString().trim();
                    responseBuilder.setLength(0);
                } catch (IOException e) {
                    // A read failure leaves responseText null, which skips parsing below and sends
                    // the request to the network.
                    responseText = null;
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Log.v(getClass().getSimpleName(), "read: isCacheOn responseText="+responseText);
                Log.d("AbstractClient.execute", "responseText" + responseText);
                if (responseText != null) {
                    response = null;
                    try {
                        // Parsing errors are swallowed, so a cache entry that cannot be parsed
                        // only costs a network request; the cast to T is unchecked.
                        response = (T) request.parseResponse(responseText);
                    } catch (Exception e) {
                        // Unparsable cache content falls through to a network request
                    }
                    if (response != null) {
                        // Marks the response so callers can tell it came from the cache rather
                        // than from this call.
                        response.setFromCache(true);
                        return response;
                    }
                }
            }
        }

        return executeInner(request, clientRequest);
    }

    /**
     * Builds a new client request through the subclass's createClientRequest on every call.
     */
    public <T extends AbstractResponse> T execute(AbstractRequest<? extends AbstractResponse> request){

        return execute(request, createClientRequest(request));
    }

    /**
     * Called once per line read from the network. Throwing IllegalStateException stops the read,
     * and read then finishes caching as failed before rethrowing.
     */
    protected void onReadStep(AbstractClientRequest<RequestObject> clientRequest, String line) throws IllegalStateException{
    }

    /**
     * Closing the reader in the finally block also closes the given stream, whether the read
     * succeeds or fails.
     */
    protected final <T extends AbstractResponse> T read(AbstractRequest<? extends AbstractResponse> request, AbstractClientRequest<RequestObject> clientRequest, InputStream is) throws Exception {
        StringBuilder responseBuilder = new StringBuilder();
        BufferedReader br = null;
        String responseText;
        boolean isCacheOn = request.isCacheEnabled();
        Log.v(getClass().getSimpleName(), "read: from network");
        try {
            br = new BufferedReader(new InputStreamReader(is, "utf-8"));
            String line;
            RequestCacher cacher = request.getRequestCacher();
            if (isCacheOn) {
                // startCaching comes before the first write. Every exit below ends with
                // finishCaching: true after a complete read, false when onReadStep or the stream
                // throws.
                cacher.startCaching();
            }
            while ((line = br.readLine()) != null) {
                responseBuilder.append(line);
                if (isCacheOn) {
                    cacher.write(line);
                }
                try {
                    onReadStep(clientRequest, line);
                } catch (IllegalStateException e) {
                    if (isCacheOn) {
                        cacher.finishCaching(false);
                    }
                    throw e;
                }
            }
            // Network lines are joined without separators and then trimmed, the same as in the
            // cache path of execute.
            responseText = responseBuilder.toString().trim();
            Log.d("AbstractClient", "responseText" +responseText);
            responseBuilder.setLength(0);
            if (isCacheOn) {
                // Caching is finished as successful before parseResponse runs, so what the cacher
                // stores does not depend on whether parsing succeeds.
                cacher.finishCaching(true);
            }
        } catch (IOException e) {
            if (isCacheOn) {
                request.getRequestCacher().finishCaching(false);
            }
            throw e;
        }finally{
            if(br != null){
                br.close();
            }
        }
        Log.v(getClass().getSimpleName(), "read: from network responseText="+responseText);
        // Unlike the cache path in execute, parse exceptions here propagate to the caller.
        return (T) request.parseResponse(responseText);
    }

    public abstract List<ClientCookie> getCookies();

    public abstract void setCookies(List<ClientCookie> cookies);

    public abstract AbstractClientRequest<RequestObject> createClientRequest(AbstractRequest<? extends AbstractResponse> request);

    /**
     * Sets the flag, shuts the abort executor down and waits up to 60 seconds for the aborts
     * already queued to finish. An interrupt is swallowed.
     */
    public void stop() {
        isOnShutdown = true;
        mAbortExecutor.shutdown();
        try {
            mAbortExecutor.awaitTermination(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
    }
}
