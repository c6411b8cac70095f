/*
 * Carries one readable file across a binder call as an open descriptor plus its name and byte
 * size. A local file becomes one by opening it read-only and taking its name and current length,
 * and the receiving side rebuilds it from a parcel through CREATOR. Fields are written as tagged
 * entries with ids 1 to 3 inside a header and read back in any order, so unknown ids are skipped
 * and missing ones keep defaults. The holder owns the descriptor and closes it through close, with
 * finalize as a late fallback.
 */
package app.recovery2;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import parcel.ArrayJoiner;
import parcel.ListJoiner;
import parcel.TaggedParcelable;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import service.IoUtils;

public class CollectFile implements TaggedParcelable, Closeable {
    /**
     * Read-only descriptor of the file; close releases it, and zipFiles reads the file contents
     * through it rather than by path.
     */
    public final ParcelFileDescriptor descriptor;
    public final String name;
    /**
     * Byte length taken once at construction, so later growth of the file isn't reflected;
     * zipFiles copies at most this many bytes and skips the file when it is zero.
     */
    public final long size;

    public CollectFile(ParcelFileDescriptor descriptor, String name, long size) {
        this.descriptor = descriptor;
        this.name = name;
        this.size = size;
    }

    /**
     * Arguments are evaluated in order, so the descriptor is opened before the length is read; if
     * opening fails, FileNotFoundException is thrown and no object is built.
     */
    public CollectFile(File f) throws FileNotFoundException {
        this(
            ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY),
            f.getName(),
            f.length()
        );
    }

    @Override
    public void close() throws IOException {
        descriptor.close();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        IoUtils.close(descriptor);
    }

    @Override
    public String toString() {
        return "CollectFile{" +
                "pfd=" + descriptor +
                ", name='" + name + '\'' +
                ", size=" + size +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // beginHeader returns the header position that finishHeader needs once all fields are
        // written; the ids 1 to 3 must stay in step with the switch in the parcel constructor.
        int headerPos = ListJoiner.beginHeader(parcel);
        ListJoiner.writeParcelable(parcel, 1, descriptor, flags);
        ListJoiner.writeString(parcel, 2, name);
        ListJoiner.writeLong(parcel, 3, size);
        ListJoiner.finishHeader(parcel, headerPos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CollectFile> CREATOR = new Parcelable.Creator<CollectFile>() {
        @Override
        public CollectFile createFromParcel(Parcel parcel) {
            return new CollectFile(parcel);
        }

        @Override
        public CollectFile[] newArray(int size) {
            return new CollectFile[size];
        }
    };

    /**
     * Reads fields until the end position taken from the header. Absent fields keep their
     * defaults: a parcel holding only ids 2 and 3 yields a null descriptor with the given name and
     * size.
     */
    protected CollectFile(Parcel parcel) {
        int nEnd_pos = ArrayJoiner.readHeader(parcel);
        String name = "";
        ParcelFileDescriptor pfd = null;
        long size = 0;
        while (parcel.dataPosition() < nEnd_pos) {
            int nField_head = ArrayJoiner.readFieldHeader(parcel);
            switch (ArrayJoiner.getFieldId(nField_head)) {
                case 1: {
                    pfd = (ParcelFileDescriptor) ArrayJoiner.readParcelable(parcel, nField_head, ParcelFileDescriptor.CREATOR);
                    break;
                }
                case 2: {
                    name = ArrayJoiner.readString(parcel, nField_head);
                    break;
                }
                case 3: {
                    size = ArrayJoiner.readLong(parcel, nField_head);
                    break;
                }
                default: {
                    ArrayJoiner.skipUnknownField(parcel, nField_head);
                }
            }
        }
        // The position must land exactly on the header's end; an entry that overruns it throws
        // ParcelReadException instead of returning a half-read object.
        if (parcel.dataPosition() != nEnd_pos) {
            throw new ArrayJoiner.ParcelReadException(nEnd_pos, parcel);
        }
        this.descriptor = pfd;
        this.name = name;
        this.size = size;
    }

}
