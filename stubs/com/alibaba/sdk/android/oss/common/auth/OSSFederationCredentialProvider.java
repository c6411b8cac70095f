package com.alibaba.sdk.android.oss.common.auth;

import com.alibaba.sdk.android.oss.ClientException;

/**
 * Stand-in for Aliyun OSS SDK's OSSFederationCredentialProvider: supplies the STS token that signs
 * each request.
 */
public abstract class OSSFederationCredentialProvider {
    public abstract OSSFederationToken getFederationToken() throws ClientException;
}
