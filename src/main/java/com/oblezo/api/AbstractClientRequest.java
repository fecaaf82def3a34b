/*
 * Holds the object for one request and, on stop, queues an abort built from that object by the
 * subclass onto the shared abort executor.
 */
package com.oblezo.api;

import java.util.concurrent.ThreadPoolExecutor;

public abstract class AbstractClientRequest<T> {

    private final ThreadPoolExecutor mAbortExecutor;
    private T mRequestObject;

    public AbstractClientRequest(ThreadPoolExecutor abortExecutor) {
        super();
        this.mAbortExecutor = abortExecutor;
    }

    public final void stop(){
        mAbortExecutor.execute(createAbortRunnable(mRequestObject));
    }

    public void setRequestObject(T requestObject){
        this.mRequestObject = requestObject;
    }

    public T getRequestObject(){
        return mRequestObject;
    }

    protected abstract Runnable createAbortRunnable(T requestObject);
}
