package app.auth

/**
 * What signs an OSS request: the holder of the current federation credentials
 * (SignedRequestHandler.signRequest reads them as a DownloadInfo: url, etag = key pair, modifyTime =
 * security token). Null when there are none.
 */
interface CredentialProvider {
    val credentials: Any?
}
