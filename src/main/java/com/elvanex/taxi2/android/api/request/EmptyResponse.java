/*
 * Response with no data, for calls where only success or an error title and message matters.
 */
package com.elvanex.taxi2.android.api.request;

import com.oblezo.api.AbstractResponse;

public final class EmptyResponse extends AbstractResponse {

    public EmptyResponse() {
    }

    public EmptyResponse(String errorTitle, String errorMessage) {
        super(errorTitle, errorMessage);
    }
}
