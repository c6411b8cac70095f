/*
 * Small standalone helpers: integer-code lookups that throw NullPointerException for unknown
 * codes, string building with StringBuilder, a system service lookup and puts into an
 * OpenSSLProvider.
 */
package app.util4

import app.runtime.AppGlobals
import java.io.File

import org.conscrypt.OpenSSLProvider

/**
 * Codes 1 to 4 map to 0 to 3 and codes 5 to 11 map to 7 to 13, so no code yields 4, 5 or 6.
 */
fun toLegacyIndex(i: Int): Int = when (i) {
    1 -> 0
    2 -> 1
    3 -> 2
    4 -> 3
    5 -> 7
    6 -> 8
    7 -> 9
    8 -> 10
    9 -> 11
    10 -> 12
    11 -> 13
    else -> throw NullPointerException()
}
/**
 * Uses the app context; a null service throws NullPointerException with s1 as its message.
 */
fun getSystemService2(s: String, s1: String): Any {
    return AppGlobals.getAppContext().getSystemService(s) ?: throw NullPointerException(s1)
}
/**
 * The file goes after s, in its toString form.
 */
fun concatFile(file: File, s: String): String {
    return StringBuilder(s).append(file).toString()
}
fun httpMethodName(i: Int): String = when (i) {
    1 -> "DELETE"
    2 -> "GET"
    3 -> "HEAD"
    4 -> "POST"
    5 -> "PUT"
    6 -> "OPTIONS"
    else -> throw NullPointerException()
}
fun concat(s: String, s1: String): String {
    return concatTwo(s, s1)
}
fun concat3(s: String, s1: String, s2: String): String {
    return concatThreeBuilt(s, s1, s2)
}
/**
 * Appends to the caller's builder and returns its whole contents, not only the appended part.
 */
fun appendIntAndString(builder: StringBuilder, i: Int, s: String): String {
    builder.append(i).append(s)
    return builder.toString()
}
fun StringBuilder.appendThree(s: String, s1: String, s2: String): String {
    this.append(s).append(s1).append(s2)
    return this.toString()
}
fun buildIntString(i: Int, s: String, s1: String): StringBuilder {
    val builder = StringBuilder(s)
    builder.append(i)
    return builder.append(s1)
}
fun buildLongString(s: String, l: Long, s1: String): StringBuilder {
    val builder = StringBuilder(s)
    builder.append(l)
    return builder.append(s1)
}
/**
 * The returned builder is new and empty and unrelated to the puts.
 */
fun putPairs(provider: OpenSSLProvider, s: String, s1: String, s2: String, s3: String): StringBuilder {
    provider.put(s, s1)
    provider.put(s2, s3)
    return StringBuilder()
}
fun StringBuilder.appendThreeVoid(s: String, s1: String, s2: String) {
    this.append(s).append(s1).append(s2)
}
fun StringBuilder.appendFour(s: String, s1: String, s2: String, s3: String) {
    this.append(s).append(s1).append(s2).append(s3)
}
/**
 * Stores the builder's entire contents, including anything already in it, under key s2.
 */
fun appendAndPut(builder: StringBuilder, s: String, s1: String, provider: OpenSSLProvider, s2: String) {
    builder.append(s).append(s1)
    provider.put(s2, builder.toString())
}
fun isNotNull(o: Any?): Boolean {
    return o != null
}
/**
 * Like the other lookups, only codes 1 to 9 are accepted.
 */
fun gravityName(i: Int): String {
    return when (i) {
        1 -> "NONE"
        2 -> "LEFT"
        3 -> "TOP"
        4 -> "RIGHT"
        5 -> "BOTTOM"
        6 -> "BASELINE"
        7 -> "CENTER"
        8 -> "CENTER_X"
        9 -> "CENTER_Y"
        else -> throw NullPointerException()
    }
}
fun concatTwo(s: String, s1: String): String {
    val builder = StringBuilder(s)
    builder.append(s1)
    return builder.toString()
}

fun concatThreeBuilt(s: String, s1: String, s2: String): String {
    val builder = StringBuilder(s)
    builder.append(s1).append(s2)
    return builder.toString()
}
