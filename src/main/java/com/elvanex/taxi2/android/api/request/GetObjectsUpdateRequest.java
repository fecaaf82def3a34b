/*
 * Sends a GET to "geodata/objects", adding a "versionDateGratherThan" filter only when a version
 * date is given. The reply body is not read: any successful reply becomes an EmptyResponse.
 */
package com.elvanex.taxi2.android.api.request;

import android.text.TextUtils;

import com.oblezo.api.AbstractRequest;

public final class GetObjectsUpdateRequest extends AbstractRequest<EmptyResponse> {

    public GetObjectsUpdateRequest(String versionDate) {
        super("geodata/objects", GET);
        // A null or empty version date sends the request with no filter.
        if (!TextUtils.isEmpty(versionDate)) {
            addNameValuePair("versionDateGratherThan", versionDate);
        }
    }

    @Override
    public EmptyResponse parseResponse(String content) throws Exception {
        return new EmptyResponse();
    }

    @Override
    public EmptyResponse createErrorResponse(String errorTitle, String errorMessage) {
        return new EmptyResponse(errorTitle, errorMessage);
    }

}
