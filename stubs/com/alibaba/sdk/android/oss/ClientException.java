package com.alibaba.sdk.android.oss;

/**
 * Stand-in for Aliyun OSS SDK's ClientException: a failure on the client side (network, file).
 */
public class ClientException extends Exception {
    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
