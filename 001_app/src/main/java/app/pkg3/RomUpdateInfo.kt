/*
 * Carries a ROM update's payload zip, header values, size and URL.
 */
package app.pkg3

import app.zip.ZipReader

class RomUpdateInfo(
    val payload: ZipReader?, val preDevice: String,
    val postVersion: String, val headerKvs: Array<String>, val payloadSize: Long, val url: String
)
