package ashy.earl.valberen.standin;

import android.content.Context;
import android.os.Binder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Stand-in for one module binder of the ValbeRen shell service app (ashy.earl.valberen), used
 * under Robolectric in place of the real app; it is not the real service and has none of its
 * rights. It answers the transaction codes the program's module clients send
 * ("ashy.earl.valberen.module.I&lt;X&gt;Module" descriptors). Subclasses do on this machine what can
 * be done; every code they do not handle gets the plain reply: no exception and an int 0, which the
 * clients read as false, 0, a null parcelable, an empty list or array. Codes whose clients read a
 * string get a null string (nullStringCodes). A failure inside a call is sent back as an exception
 * reply, which the proxies rethrow from readException.
 */
public class StandInModule extends Binder {

    public final Context context;
    public final String name;
    /**
     * The descriptors this module answers to; the first one is its own.
     */
    public final String[] descriptors;
    private int[] nullStringCodes = new int[0];

    public StandInModule(Context context, String name, String... descriptors) {
        this.context = context;
        this.name = name;
        this.descriptors = descriptors;
    }

    /**
     * Codes whose plain reply is a null string instead of an int 0.
     */
    public StandInModule nullStringCodes(int... codes) {
        nullStringCodes = codes;
        return this;
    }

    @Override
    public String getInterfaceDescriptor() {
        return descriptors[0];
    }

    /**
     * Handles one call whose interface token matched descriptor; returns false to send the plain
     * reply.
     */
    protected boolean call(String descriptor, int code, Parcel data, Parcel reply) throws Exception {
        return false;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(descriptors[0]);
            return true;
        }
        if (code < FIRST_CALL_TRANSACTION || code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        // One-way calls carry no reply parcel: the answer goes to a scratch parcel.
        Parcel out = reply != null ? reply : Parcel.obtain();
        try {
            String descriptor = matchToken(data);
            if (descriptor == null) {
                out.writeException(new SecurityException("Binder invocation to an incorrect interface"));
                return true;
            }
            int start = out.dataPosition();
            try {
                if (!call(descriptor, code, data, out)) {
                    writePlainReply(code, out);
                }
            } catch (Exception e) {
                out.setDataPosition(start);
                out.setDataSize(start);
                out.writeException(replyException(e));
            }
            return true;
        } finally {
            if (out != reply) {
                out.recycle();
            }
        }
    }

    public void writePlainReply(int code, Parcel reply) {
        reply.writeNoException();
        for (int c : nullStringCodes) {
            if (c == code) {
                reply.writeString(null);
                return;
            }
        }
        reply.writeInt(0);
    }

    /**
     * No exception, then 1 and the parcelable, or 0 for null.
     */
    protected static void writeResult(Parcel reply, Parcelable result) {
        reply.writeNoException();
        if (result == null) {
            reply.writeInt(0);
        } else {
            reply.writeInt(1);
            result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
    }

    protected static void writeBoolean(Parcel reply, boolean value) {
        reply.writeNoException();
        reply.writeInt(value ? 1 : 0);
    }

    private String matchToken(Parcel data) {
        int pos = data.dataPosition();
        for (String descriptor : descriptors) {
            data.setDataPosition(pos);
            try {
                data.enforceInterface(descriptor);
                return descriptor;
            } catch (SecurityException ignored) {
            }
        }
        return null;
    }

    /**
     * Parcel.writeException carries only some exception types; others go back as
     * IllegalStateException with their text.
     */
    private static Exception replyException(Exception e) {
        if (e instanceof SecurityException || e instanceof IllegalArgumentException
                || e instanceof IllegalStateException || e instanceof NullPointerException
                || e instanceof UnsupportedOperationException) {
            return e;
        }
        return new IllegalStateException(e.toString());
    }
}
