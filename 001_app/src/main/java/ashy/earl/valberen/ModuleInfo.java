/*
 * Describes a module file handed to another process: an open ParcelFileDescriptor with its size,
 * name and version, made through a checking Builder or read back from a Parcel. Closing an
 * instance closes its descriptor. It also supplies the STATE_ codes, with stateToString to turn an
 * install result into text for logs.
 */
package ashy.earl.valberen;

import app.util.StringFormat;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.Keep;

import ipc.FieldTarget;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

@Keep
public class ModuleInfo implements Parcelable, Closeable, AutoCloseable {
    public static final Parcelable.Creator<ModuleInfo> CREATOR = new FieldTarget();
    /**
     * State codes run from 1 to 9; 0 is not assigned and falls to the unknown branch of
     * stateToString.
     */
    public static final int STATE_CANT_INSTALL_ON_DEBUG_MODE = 8;
    public static final int STATE_CANT_LOAD_MODULE = 7;
    public static final int STATE_DOWNGRADE = 5;
    public static final int STATE_FILE_READ_ERROR = 6;
    public static final int STATE_OK = 1;
    public static final int STATE_OTHER_INSTALLING = 2;
    public static final int STATE_REMOTE_ERROR = 3;
    public static final int STATE_SERVICE_NOT_CONNECTED = 4;
    public static final int STATE_SIGNATURE_ERROR = 9;
    public final ParcelFileDescriptor file;
    public final String name;
    public final long size;
    public final int version;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them: descriptor, size, name,
     * version.
     */
    public ModuleInfo(Parcel parcel) {
        this.file = (ParcelFileDescriptor) parcel.readParcelable(ParcelFileDescriptor.class.getClassLoader());
        this.size = parcel.readLong();
        this.name = parcel.readString();
        this.version = parcel.readInt();
    }

    /**
     * Null-safe and quiet: a missing descriptor is skipped and an IOException from close is
     * dropped, so cleanup code can call it without its own try block.
     */
    @Override
    public void close() {
        if (this.file != null) {
            try {
                this.file.close();
            } catch (IOException e) {
            }
        }
    }

    @Keep
    public static String stateToString(int state) {
        switch (state) {
            case 1: return "ok";
            case 2: return "other-installing";
            case 3: return "remote-error";
            case 4: return "service-not-connected";
            case 5: return "downgrade";
            case 6: return "file-read-error";
            case 7: return "can't-load-module";
            case 8: return "can't-install-on-debug-mode";
            case 9: return "signature-error";
            // Codes outside 1 to 9 are formatted by StringFormat.withPrefix with the prefix
            // unknow-.
            default: return StringFormat.withPrefix(state, "unknow-");
        }
    }

    @Override
    public String toString() {
        return "ModuleInfo{file=" + this.file + ", size=" + this.size + ", name='" + this.name + "', version=" + this.version + '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The descriptor goes first, with the caller's flags; reordering these writes breaks the
        // Parcel constructor, which reads by position.
        parcel.writeParcelable(this.file, flags);
        parcel.writeLong(this.size);
        parcel.writeString(this.name);
        parcel.writeInt(this.version);
    }

    @Keep
    private ModuleInfo(Builder builder) {
        this.file = builder.file;
        this.name = builder.name;
        this.size = builder.size;
        this.version = builder.version;
    }

    @Keep
    public static final class Builder {
        private ParcelFileDescriptor file;
        private String name;
        private long size;
        private int version;

        @Keep
        public Builder() {
        }

        /**
         * Needs a descriptor and a positive version, while size and name are not checked: a
         * builder given version(3) but no dex call throws dex not set, and one given dex but no
         * version throws version not set.
         */
        @Keep
        public ModuleInfo build() {
            if (this.file == null) {
                throw new IllegalArgumentException("dex not set!");
            } else if (this.version <= 0) {
                throw new IllegalArgumentException("version not set!");
            } else {
                return new ModuleInfo(this);
            }
        }

        @Keep
        @Deprecated
        public Builder dex(ParcelFileDescriptor parcelFileDescriptor, long size, String name) {
            this.file = parcelFileDescriptor;
            this.size = size;
            this.name = name;
            return this;
        }

        @Keep
        public Builder version(int version) {
            this.version = version;
            return this;
        }

        /**
         * Opening throws FileNotFoundException if the file can't be opened. The file is then made
         * readable by all users; if that change fails it is only logged and the builder is still
         * returned.
         */
        @Keep
        public Builder dex(File file, long size, String name) throws FileNotFoundException {
            this.file = ParcelFileDescriptor.open(file, 268435456);
            this.size = size;
            this.name = file.getPath();
            if (!file.setReadable(true, false)) {
                Log.e("dev", "can't set readable!");
            }
            return this;
        }
    }

    /**
     * Public constructor that takes its fields from the Builder through the private constructor.
     */
    public ModuleInfo(Builder builder, FieldTarget fieldTarget) {
        this(builder);
    }
}
