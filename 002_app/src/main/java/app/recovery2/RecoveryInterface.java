/*
 * Defines the server side of a recovery service: listing files, packing a RecoveryRecord into a
 * file, and collecting one file. RecoveryStub registers itself under the interface token, checks
 * that token on incoming calls and routes codes 1 to 3 to the abstract methods, writing each
 * result after a no-exception marker. ParcelHelper supplies the null-aware encoding in both
 * directions: a single value is an int marker followed by its fields, and a list is a count
 * followed by marked items.
 */
package app.recovery2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.dorsazo.recovery.RecoveryRecord;

import java.util.List;

public interface RecoveryInterface extends IInterface {
    CollectFile packRecord(RecoveryRecord record);

    List listFiles();

    CollectFile collectFile();

    public abstract class RecoveryStub extends Binder implements RecoveryInterface {

        public RecoveryStub() {
            // attachInterface lets queryLocalInterface hand this object to callers in the same
            // process, so their calls skip marshalling.
            attachInterface(this, "com.dorsazo.recovery.IRecovery");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes carry the token; system codes such as INTERFACE_TRANSACTION
            // arrive without one and pass unchecked.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.dorsazo.recovery.IRecovery");
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers descriptor queries with the same token that attachInterface
                    // registered.
                    reply.writeString("com.dorsazo.recovery.IRecovery");
                    return true;
                }
                case 1: {
                    // Written as a count plus marked items, the layout createTypedArrayList reads
                    // on a client; a null list goes out as -1.
                    List<? extends Parcelable> rst = (List<? extends Parcelable>) listFiles();
                    reply.writeNoException();
                    ParcelHelper.writeListValue(reply, rst, 1);
                    return true;
                }
                case 2: {
                    // The incoming record uses the same marker, so a marker of 0 hands null to
                    // packRecord.
                    RecoveryRecord rec = (RecoveryRecord) ParcelHelper.readParcelable(data, RecoveryRecord.CREATOR);
                    CollectFile cf = packRecord(rec);
                    reply.writeNoException();
                    // A null CollectFile is sent as a lone 0 marker.
                    ParcelHelper.writeParcelValue(reply, cf, 1);
                    return true;
                }
                case 3: {
                    CollectFile cf = collectFile();
                    reply.writeNoException();
                    ParcelHelper.writeParcelValue(reply, cf, 1);
                    return true;
                }
                default: {
                    // Any other code goes to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }

    public abstract class ParcelHelper {
        static Object readParcelable(Parcel parcel, Parcelable.Creator<?> creator) {
            return readParcelValue(parcel, creator);
        }

        static void writeParcelValue(Parcel parcel, Parcelable parcelable, int flags) {
            writeParcelableItem(parcel, parcelable, flags);
        }

        static void writeListValue(Parcel parcel, List<? extends Parcelable> list, int flags) {
            writeListItems(parcel, list, flags);
        }

        private static Object readParcelValue(Parcel parcel, Parcelable.Creator<?> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * Example: a list of two files whose second is null is written as 2, 1, the first file's
         * fields, then 0.
         */
        private static void writeListItems(Parcel parcel, List<? extends Parcelable> list, int flags) {
            if (list == null) {
                parcel.writeInt(-1);
                return;
            }
            int n = list.size();
            parcel.writeInt(n);
            for (int i = 0; i < n; i++) {
                Parcelable itm = list.get(i);
                writeParcelableItem(parcel, itm, flags);
            }
        }

        /**
         * Marker 1 then the fields, or 0 alone for null; readParcelValue treats any non-zero
         * marker as present.
         */
        private static void writeParcelableItem(Parcel parcel, Parcelable parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
                return;
            }
            parcel.writeInt(0);
        }
    }

}
