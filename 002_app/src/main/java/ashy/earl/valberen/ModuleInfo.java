/*
 * Bundles an open read-only descriptor for a dex file with its size, name and version so it can
 * cross processes as a Parcelable, and gives text names to the numeric install results. Instances
 * come either from Builder.build(), which checks its inputs, or from a parcel through CREATOR.
 * close() releases the descriptor once the holder is done with it.
 */
package ashy.earl.valberen;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.device.DeviceCommands;

@DeviceCommands
public class ModuleInfo implements Parcelable, Closeable {
    public static final int STATE_OK = 1;
    public static final int STATE_OTHER_INSTALLING = 2;
    public static final int STATE_REMOTE_ERROR = 3;
    public static final int STATE_SERVICE_NOT_CONNECTED = 4;
    public static final int STATE_DOWNGRADE = 5;
    public static final int STATE_FILE_READ_ERROR = 6;
    public static final int STATE_CANT_LOAD_MODULE = 7;
    public static final int STATE_CANT_INSTALL_ON_DEBUG_MODE = 8;
    public static final int STATE_SIGNATURE_ERROR = 9;
    
    /**
     * Owned by this object: close() closes it, and writeToParcel hands it to the parcel with the
     * caller's flags.
     */
    public final ParcelFileDescriptor file;
    public final long size;
    public final String name;
    public final int version;
    
    @DeviceCommands
    public static String stateToString(int state) {
        switch (state) {
            case STATE_OK:
                return "ok";
            case STATE_OTHER_INSTALLING:
                return "other-installing";
            case STATE_REMOTE_ERROR:
                return "remote-error";
            case STATE_SERVICE_NOT_CONNECTED:
                return "service-not-connected";
            case STATE_DOWNGRADE:
                return "downgrade";
            case STATE_FILE_READ_ERROR:
                return "file-read-error";
            case STATE_CANT_LOAD_MODULE:
                return "can't-load-module";
            case STATE_CANT_INSTALL_ON_DEBUG_MODE:
                return "can't-install-on-debug-mode";
            case STATE_SIGNATURE_ERROR:
                return "signature-error";
        }
        
        // Codes outside 1 to 9 still yield text, for example 42 gives "unknow-42".
        return "unknow-" + state;
    }
    
    @DeviceCommands
    private ModuleInfo(Builder builder) {
        file = builder.file;
        name = builder.name;
        size = builder.size;
        version = builder.version;
    }
    
    @Override
    public void close() {
        // The descriptor can be null for an instance read from a parcel that held none. Close
        // errors are dropped, so close() never throws.
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
            }
        }
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public String toString() {
        return "ModuleInfo{" +
                "file=" + file +
                ", size=" + size +
                ", name='" + name + '\'' +
                ", version=" + version +
                '}';
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor below, which reads file, size,
        // name and version back in the same sequence.
        dest.writeParcelable(this.file, flags);
        dest.writeLong(this.size);
        dest.writeString(this.name);
        dest.writeInt(this.version);
    }
    
    protected ModuleInfo(Parcel in) {
        this.file = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
        this.size = in.readLong();
        this.name = in.readString();
        this.version = in.readInt();
    }
    
    public static final Parcelable.Creator<ModuleInfo> CREATOR = new Parcelable.Creator<ModuleInfo>() {
        @Override
        public ModuleInfo createFromParcel(Parcel source) {
            return new ModuleInfo(source);
        }
        
        @Override
        public ModuleInfo[] newArray(int size) {
            return new ModuleInfo[size];
        }
    };
    
    @DeviceCommands
    public static final class Builder {
        private ParcelFileDescriptor file;
        private long size;
        private String name;
        private int version;
        
        @DeviceCommands
        public Builder() {
        }
        
        /**
         * Stores an already open descriptor as given, unlike the File overload, which opens one
         * itself.
         */
        @Deprecated
        @DeviceCommands
        public Builder dex(ParcelFileDescriptor file, long size, String name) {
            this.file = file;
            this.size = size;
            this.name = name;
            return this;
        }
        
        @DeviceCommands
        public Builder version(int version) {
            this.version = version;
        
            return this;
        }
        
        @DeviceCommands
        public Builder dex(File file, long size, String displayName) throws FileNotFoundException {
            // Opening throws FileNotFoundException before any builder field changes, so a failed
            // call leaves the builder as it was. The stored name is the file's path.
            this.file = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            this.size = size;
            this.name = file.getPath();
            // Grants read permission to all users, not just the owner. If that fails, only an
            // error is logged and the builder still returns with the descriptor open.
            if (!file.setReadable(true, false)) {
                Log.e("zht", "can't set readable!");
            }
            return this;
        }
        
        @DeviceCommands
        public ModuleInfo build() {
            if (file == null) {
                throw new IllegalArgumentException("dex not set!");
            }
            
            // version starts at 0, so version() must be called with a positive value; build()
            // rejects 0 and any negative number.
            if (version <= 0) {
                throw new IllegalArgumentException("version not set!");
            }
            
            return new ModuleInfo(this);
        }
    }
}
