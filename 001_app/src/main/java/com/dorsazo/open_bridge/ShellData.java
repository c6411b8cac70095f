/*
 * Pairs a read-only file descriptor with a path and a byte length so a file can be handed across a
 * Parcel. The File constructor opens the descriptor and captures the path and the current length.
 * writeToParcel and the Parcel constructor carry the three values under field ids 1 to 3. The
 * holder owns the descriptor: close releases it, and finalize closes it quietly as a fallback.
 */
package com.dorsazo.open_bridge;

import app.parcel.ParcelCreators;

import app.errors.OverreadException;

import app.binding.ParcelDecoder;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

@Keep
public class ShellData implements Parcelable, Closeable {
    public final ParcelFileDescriptor pfd;
    public final String name;
    public final long size;

    public ShellData(File file) throws FileNotFoundException {
        // Arguments are evaluated left to right, so a missing file throws FileNotFoundException
        // from open before getAbsolutePath or length run. size is the length at this moment and
        // does not follow later changes to the file.
        this(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), file.getAbsolutePath(), file.length());
    }

    public ShellData(ParcelFileDescriptor pfd, String name, long size) {
        this.pfd = pfd;
        this.name = name;
        this.size = size;
    }

    @Override
    public void close() throws IOException {
        pfd.close();
    }

    /**
     * Runs super.finalize first, then releases the descriptor without throwing when the holder is
     * collected.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        ParcelDecoder.closeQuietly(pfd);
    }

    @Override
    public String toString() {
        return "ShellData{" +
                "pfd=" + pfd +
                ", name='" + name + '\'' +
                ", size=" + size +
                '}';
    }

    public ShellData(Parcel in) {
        // Without field 1 the descriptor stays null. Without fields 2 or 3, name is empty and size
        // is 0.
        ParcelFileDescriptor _field_pfd = null;
        String _field_name = "";
        long _field_size = 0;
        final int _end_pos = ParcelDecoder.readObjectHeader(in);
        while (in.dataPosition() < _end_pos) {
            int header = in.readInt();
            // the low 16 bits of the header hold the field id
            switch (0xffff & header) {
                case 1: {
                    // ParcelFileDescriptor.CREATOR is passed so the nested value is rebuilt as a
                    // descriptor.
                    _field_pfd = ParcelDecoder.readParcelableField(in, header, ParcelFileDescriptor.CREATOR);
                } break;
                case 2: {
                    _field_name = ParcelDecoder.readStringField(in, header);
                } break;
                case 3: {
                    _field_size = ParcelDecoder.readLongField(in, header);
                } break;
                default: {
                    ParcelDecoder.skipField(in, header);
                } break;
            }
        }
        // The loop stops at or beyond _end_pos, so inequality means the last field read past the
        // object's end.
        if (in.dataPosition() != _end_pos) {
            throw new OverreadException(_end_pos);
        }
        this.pfd = _field_pfd;
        this.name = _field_name;
        this.size = _field_size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ShellData> CREATOR = new ParcelCreators(4);
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        final int _start_pos = ParcelDecoder.beginObjectHeader(dest, 20293);
        ParcelDecoder.writeParcelableField(dest, 1, this.pfd, flags);
        ParcelDecoder.writeStringField(dest, 2, this.name);
        {
            long value = this.size;
            // size is written as a raw long after the header for field id 3, which the reader
            // matches with readLongField.
            ParcelDecoder.writeCompactInt(dest, 3, 8);
            dest.writeLong(value);
        }
        ParcelDecoder.endObjectHeader(dest, _start_pos);
    }

}
