/*
 * Wraps a read-only file descriptor together with the file's path and length, so that a file can
 * be passed across processes. It closes the descriptor in close() and closes it quietly again on
 * finalization. Parcelling uses the same tagged-field layout as CmdInfo: field 1 is the
 * descriptor, field 2 the name and field 3 the size. When a field is absent, the reader falls back
 * to a null descriptor, "" and 0.
 */
package com.dorsazo.open_bridge;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import app.util4.ParcelCreator;
import app.util.parcel.ParcelUtils;
import app.looper.LoopRuntimeException;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ShellData implements Parcelable, Closeable {

    public final ParcelFileDescriptor pfd;
    public final String name;
    public final long size;

    /**
     * Opens the file read-only, which throws FileNotFoundException if it cannot be opened. name is
     * the absolute path and size is file.length().
     */
    public ShellData(File file) throws FileNotFoundException {
        this(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), file.getAbsolutePath(), file.length());
    }

    public ShellData(ParcelFileDescriptor pfd, String name, long size) {
        this.pfd = pfd;
        this.name = name;
        this.size = size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void close() throws IOException {
        // Closes the descriptor this object owns; once this runs, the pfd field must not be used.
        pfd.close();
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        // Serves as a fallback for instances that were never closed; closeQuietly keeps a close
        // error from escaping the finalizer.
        ParcelUtils.closeQuietly(pfd);
    }

    @Override
    public String toString() {
        return "ShellData{" +
                "pfd=" + pfd +
                ", name='" + name + '\'' +
                ", size=" + size +
                '}';
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int start = ParcelUtils.writeHeader(out, 20293);
        if (pfd != null) {
            int field = ParcelUtils.writeHeader(out, 1);
            // The descriptor writes itself using the caller's flags, nested inside field 1's
            // header.
            pfd.writeToParcel(out, flags);
            ParcelUtils.finishHeader(out, field);
        }
        if (name != null) {
            int field = ParcelUtils.writeHeader(out, 2);
            out.writeString(name);
            ParcelUtils.finishHeader(out, field);
        }
        // field 3 with an inline size of 8 bytes
        out.writeInt(524291);
        // The header 524291 is 0x00080003: size 8 for the long in the high half and field id 3 in
        // the low half.
        out.writeLong(size);
        ParcelUtils.finishHeader(out, start);
    }

    public static final Creator<ShellData> CREATOR = new ParcelCreator(1);

    public ShellData(Parcel in) {
        int end = ParcelUtils.readObjectEnd(in);
        String fileName = "";
        long fileSize = 0L;
        ParcelFileDescriptor descriptor = null;
        while (in.dataPosition() < end) {
            int header = in.readInt();
            switch (header & 0xffff) {
                case 1: {
                    int fieldLength = ParcelUtils.readSize(in, header);
                    int start = in.dataPosition();
                    // A zero-length field 1 means no descriptor was sent, so pfd stays null.
                    if (fieldLength == 0) {
                        descriptor = null;
                    } else {
                        descriptor = ParcelFileDescriptor.CREATOR.createFromParcel(in);
                        // Moves to the end of the declared field even if the descriptor read
                        // consumed less.
                        in.setDataPosition(start + fieldLength);
                    }
                    break;
                }
                case 2:
                    fileName = ParcelUtils.readString(in, header);
                    break;
                case 3:
                    // checkSize is given 8, the width of the long read next.
                    ParcelUtils.checkSize(in, header, 8);
                    fileSize = in.readLong();
                    break;
                default: {
                    // skip unknown fields
                    int fieldLength = ParcelUtils.readSize(in, header);
                    in.setDataPosition(in.dataPosition() + fieldLength);
                    break;
                }
            }
        }
        // Throws when the final field overran the object's recorded end.
        if (in.dataPosition() != end) {
            throw new LoopRuntimeException(end);
        }
        this.pfd = descriptor;
        this.name = fileName;
        this.size = fileSize;
    }
}
