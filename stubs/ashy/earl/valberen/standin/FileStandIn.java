package ashy.earl.valberen.standin;

import android.content.Context;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the ValbeRen app's "file" module ("ashy.earl.valberen.module.IFileModule"), used
 * under Robolectric; it is not the real service. It works on this machine's files with the test's
 * own rights.
 * <p>
 * Code 1 openFile(String path) replies 1, the path and a file binder
 * ("ashy.earl.valberen.module.IRemoteFile": 1 exists, 2 create (parents too; 1 when the file
 * exists afterwards), 3 open for writing (created, truncated), 4 open for reading; 3 and 4 reply 1
 * + the descriptor, or 0 when it cannot be opened), or 0 for a null path. Code 2
 * fixPermission(String path) makes the file readable by all (and a directory enterable) and
 * replies 1 when that worked.
 */
public final class FileStandIn extends StandInModule {

    public FileStandIn(Context context) {
        super(context, "file", ValbeRenStandInService.MODULE + "IFileModule");
    }

    @Override
    protected boolean call(String descriptor, int code, Parcel data, Parcel reply) throws Exception {
        switch (code) {
            case 1: {
                String path = data.readString();
                reply.writeNoException();
                if (path == null) {
                    reply.writeInt(0);
                } else {
                    reply.writeInt(1);
                    reply.writeString(path);
                    reply.writeStrongBinder(new RemoteFile(context, new File(path)));
                }
                return true;
            }
            case 2: {
                String path = data.readString();
                File file = path == null ? null : new File(path);
                boolean ok = file != null && file.exists() && file.setReadable(true, false)
                        && (!file.isDirectory() || file.setExecutable(true, false));
                writeBoolean(reply, ok);
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * The binder of one file handed out by openFile.
     */
    static final class RemoteFile extends StandInModule {
        final File file;

        RemoteFile(Context context, File file) {
            super(context, "file:" + file, ValbeRenStandInService.MODULE + "IRemoteFile");
            this.file = file;
        }

        @Override
        protected boolean call(String descriptor, int code, Parcel data, Parcel reply) throws Exception {
            switch (code) {
                case 1:
                    writeBoolean(reply, file.exists());
                    return true;
                case 2: {
                    File parent = file.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    try {
                        file.createNewFile();
                    } catch (IOException ignored) {
                    }
                    writeBoolean(reply, file.exists());
                    return true;
                }
                case 3:
                    writeResult(reply, open(ParcelFileDescriptor.MODE_WRITE_ONLY
                            | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE));
                    return true;
                case 4:
                    writeResult(reply, open(ParcelFileDescriptor.MODE_READ_ONLY));
                    return true;
                default:
                    return false;
            }
        }

        private ParcelFileDescriptor open(int mode) {
            try {
                return ParcelFileDescriptor.open(file, mode);
            } catch (IOException e) {
                return null;
            }
        }
    }
}
