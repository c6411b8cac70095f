/*
 * Describes a module file to be passed across processes: an open read-only descriptor plus its
 * size, name and version. Instances are made through Builder, flattened by writeToParcel and
 * rebuilt by the Parcel constructor in the same field order. It also defines numeric install
 * states with stateToString for readable logs, and close releases the descriptor.
 */
package ashy.earl.valberen;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Log;

import app.module.parcel.ModuleInfoCreator;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ModuleInfo implements Parcelable,Closeable {
    /**
     * Install result codes, running from 1 to 9; stateToString maps each to a log label.
     */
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
     * Descriptor owned by this object and released by close().
     */
    public final ParcelFileDescriptor file;
    public final long size;
    public final String name;
    public final int version;

    private ModuleInfo(final Builder builder){
        file = builder.file;
        name = builder.name;
        size = builder.size;
        version = builder.version;
    }

    @Override public int describeContents() {
        return 0;
    }

    public static String stateToString(int state){
        switch (state){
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
            default:
                // Any other code falls through, so 42 becomes "unknow-42".
                return "unknow-"+state;
        }
    }

    public static final class Builder{
        private ParcelFileDescriptor file;
        private long size;
        private String name;
        private int version;

        public Builder(){}

        @Deprecated
        public Builder dex(ParcelFileDescriptor file, long size, String displayName){
            this.file = file;
            this.size = size;
            this.name = displayName;
            return this;
        }

        public Builder dex(File file, long size, String displayName) throws FileNotFoundException{
            // Throws FileNotFoundException when the file cannot be opened. The stored name is the
            // file's path; displayName is not kept.
            this.file = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            this.size = size;
            this.name = file.getPath();
            /**
             * Don't delete this !
             */
            if(!file.setReadable(true, false)){
                Log.e("jdoe", "can't set readable!");
            }
            return this;
        }

        public Builder version(int version){
            this.version = version;
            return this;
        }

        public ModuleInfo build(){
            // Only the descriptor and a positive version are required, so a version of 0 throws
            // here; size and name are not checked.
            if(file == null)
                throw new IllegalArgumentException("dex not set!");
            if(version <= 0)
                throw new IllegalArgumentException("version not set!");
            return new ModuleInfo(this);
        }
    }

    public ModuleInfo(Parcel src) {
        // Fields are read in exactly the order writeToParcel writes them, so reordering either
        // method corrupts every field after the change.
        file = src.readParcelable(ParcelFileDescriptor.class.getClassLoader());
        size = src.readLong();
        name = src.readString();
        version = src.readInt();
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(file, flags);
        dest.writeLong(size);
        dest.writeString(name);
        dest.writeInt(version);
    }

    /**
     * Parcelable requires a static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ModuleInfo> CREATOR = new ModuleInfoCreator();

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
    public void close() {
        // A null descriptor is skipped, and an IOException from close is swallowed.
        if(file != null) try {
            file.close();
        } catch (IOException e) {
            //ignore
        }
    }
}
