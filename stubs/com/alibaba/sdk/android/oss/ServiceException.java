package com.alibaba.sdk.android.oss;

/**
 * Stand-in for Aliyun OSS SDK's ServiceException: an error answer of the OSS server, with its HTTP
 * status and OSS error code.
 */
public class ServiceException extends Exception {
    private final int statusCode;
    private final String errorCode;

    public ServiceException(int statusCode, String message, String errorCode) {
        super(message);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
