/* Stand-in for Amazon in-app purchasing (billing, not available here): the answer to getUserData. */
package com.amazon.device.iap.model;

public final class UserDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId mRequestId;
    private final RequestStatus mRequestStatus;
    private final UserData mUserData;

    /**
     * Public and unchecked here; the Amazon SDK's store builds this answer itself.
     */
    public UserDataResponse(RequestId requestId, RequestStatus requestStatus, UserData userData) {
        mRequestId = requestId;
        mRequestStatus = requestStatus;
        mUserData = userData;
    }

    public RequestId getRequestId() {
        return mRequestId;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    public UserData getUserData() {
        return mUserData;
    }
}
