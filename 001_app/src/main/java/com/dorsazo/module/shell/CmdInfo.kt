/*
 * Describes a shell command by name, description, help lines and whether the help command lists
 * it, and writes those four values as numbered Parcel fields. The secondary constructors take help
 * lines as varargs and copy them into a new array; the first two fix showInHelp to true.
 */
package com.dorsazo.module.shell

import android.os.Parcel
import androidx.annotation.Keep
import app.binding.ParcelDecoder
import dorsazo.client.SafeParcelable as ParcelableBase
import app.parcel.ParcelCreators

/**
 * 命令介绍
 */
@Keep
data class CmdInfo(
    /** 命令名 */
    val cmd: String,
    /** 描述 */
    val desc: String,
    /** 命令行 */
    val helps: Array<out String>,
    /** 是否在help命令中显示 */
    val showInHelp: Boolean = true,
    ) : ParcelableBase() {
    constructor(cmd: String, desc: String) : this(cmd, desc, arrayOf(), true)
    constructor(cmd: String, desc: String, vararg helps: String) : this(cmd, desc, arrayOf(*helps), true)
    constructor(cmd: String, desc: String, showInHelp: Boolean, vararg helps: String) : this(cmd, desc, arrayOf(*helps), showInHelp)
    companion object {
        @JvmField
        val CREATOR = ParcelCreators(1)
    }

    /**
     * A data class's generated toString would print the array's identity, so contentToString is
     * used to list the help lines themselves.
     */
    override fun toString(): String {
        return "CmdInfo(cmd='$cmd', desc='$desc', helps=${helps.contentToString()}, showInHelp=$showInHelp)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        var begPos = ParcelDecoder.beginObjectHeader(dest, 20293)
        ParcelDecoder.writeStringField(dest, 1, this.cmd)
        ParcelDecoder.writeStringField(dest, 2, this.desc)
        // helps is declared Array<out String>, so it is cast to Array<String> to suit the writer.
        ParcelDecoder.writeStringArrayField(dest, 3, @Suppress("UNCHECKED_CAST") (this.helps as Array<String>))
        // The boolean goes out as field 4 with a 4-byte int payload: 1 for true, 0 for false.
        ParcelDecoder.writeFieldHeader(dest, 4, 4)
        dest.writeInt(if (this.showInHelp) 1 else 0)
        ParcelDecoder.endObjectHeader(dest, begPos)
    }

}
