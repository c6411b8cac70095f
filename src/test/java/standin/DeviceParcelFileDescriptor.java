package standin;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import java.io.IOException;
import java.io.UncheckedIOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/**
 * ParcelFileDescriptor as on a device, for every test (robolectric.properties): a file's descriptor
 * that its writer keeps (written without PARCELABLE_WRITE_RETURN_VALUE) reaches the reader as its
 * own descriptor of that file, as binder dups it; Robolectric's shadow hands the reader the
 * writer's file only once the writer has closed it (e.g. a client keeps its file open while the
 * server writes a screenshot into it).
 */
@Implements(ParcelFileDescriptor.class)
public class DeviceParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @RealObject
    private ParcelFileDescriptor real;

    @Implementation
    @Override
    protected void writeToParcel(Parcel out, int flags) {
        if ((flags & Parcelable.PARCELABLE_WRITE_RETURN_VALUE) != 0 || ReflectionHelpers.getField(this, "origFile") == null) {
            super.writeToParcel(out, flags);
            return;
        }
        try {
            real.dup().writeToParcel(out, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
