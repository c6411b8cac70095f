/*
 * Wraps an open file descriptor together with a file name and byte size so that a file can travel
 * through a Parcel. The File constructor opens the file read-only and records its absolute path
 * and its length at that moment. This object owns the descriptor: close() releases it, and
 * finalize quietly releases it if close was never called.
 */
package com.dorsazo.module.shell

import android.os.Parcel
import android.os.ParcelFileDescriptor
import androidx.annotation.Keep
import app.binding.ParcelDecoder
import dorsazo.client.SafeParcelable as ParcelableBase
import app.parcel.ParcelCreators
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * 带名称和大小的文件描述符
 */
@Keep
data class ShellData(
    /** 文件描述符 */
    @JvmField val pfd: ParcelFileDescriptor,
    /** 文件名称 */
    @JvmField val name: String,
    /** 文件大小 */
    @JvmField val size: Long
) : ParcelableBase(), Closeable {
    @Throws(FileNotFoundException::class)
    constructor(file: File) : this(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), file.absolutePath, file.length())

    @Throws(IOException::class)
    override fun close() {
        this.pfd.close()
    }

    /**
     * Fallback release for instances that were never closed; errors are swallowed here, unlike
     * close(), which may throw IOException.
     */
    fun finalize() {
        ParcelDecoder.closeQuietly(this.pfd)
    }

    override fun toString(): String {
        return "ShellData(pfd=$pfd, name='$name', size=$size)"
    }

    companion object {
        @JvmField
        val CREATOR = ParcelCreators(2)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        var begPos = ParcelDecoder.beginObjectHeader(dest, 20293)
        // The descriptor goes in as field 1, forwarding the caller's flags.
        ParcelDecoder.writeParcelableField(dest, 1, this.pfd, flags)
        ParcelDecoder.writeStringField(dest, 2, this.name)
        // The size goes out as field 3 with an 8-byte long payload.
        ParcelDecoder.writeFieldHeader(dest, 3, 8)
        dest.writeLong(this.size)
        ParcelDecoder.endObjectHeader(dest, begPos)
    }
}
