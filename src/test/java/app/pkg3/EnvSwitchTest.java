package app.pkg3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import app.ipc.DorsazoServerProxy;
import app.console.PackageInstallCmdTest;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.app.DorsazoServer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The `env-switch` command on the booted server: the env status reaches IPkgModule clients. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class EnvSwitchTest {

    /** An IPkgCallback client: each env status (code 4) as "env status desc". */
    static final class EnvCallback extends Binder {
        final List<String> statuses = new CopyOnWriteArrayList<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface("com.dorsazo.module.pkg.IPkgCallback");
            if (code == 4) statuses.add(data.readString() + " " + data.readString() + " " + data.readString());
            return true;
        }
    }

    @Test
    public void unknownEnvIsRefused() throws Exception {
        PkgUpdateTest.signIn(); // (the api loop is not kept waiting for a lookup)
        DorsazoServerProxy server = new DorsazoServerProxy();
        server.binder = Robolectric.buildService(DorsazoServer.class).create().get().onBind(null);
        IBinder module = server.getModule("package");
        EnvCallback callback = new EnvCallback();
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.dorsazo.module.pkg.IPkgModule");
        data.writeStrongBinder(callback);
        data.writeInt(3); // flags >= 3: env-switch statuses too
        module.transact(1, data, reply, 0);
        reply.readException();

        String list = PackageInstallCmdTest.typeLine("env-switch", "");
        assertTrue(list, list.contains("Support envs:\nloopback"));
        String same = PackageInstallCmdTest.typeLine("env-switch loopback", "");
        assertTrue(same, same.contains("Same env:loopback"));
        String reply1 = PackageInstallCmdTest.typeLine("env-switch nosuch", "");
        assertTrue(reply1, reply1.contains("Switch env: loopback -> nosuch"));
        long end = System.currentTimeMillis() + 10_000;
        while (!callback.statuses.stream().anyMatch(s -> s.contains("error")) && System.currentTimeMillis() < end) {
            TestServerApp.runFor(20);
        }
        assertEquals(List.of(" cancel ", "nosuch request-api ", "nosuch error-api Can't find env[nosuch]"),
                callback.statuses);
        // after the error the same switch can be asked for again
        callback.statuses.clear();
        PackageInstallCmdTest.typeLine("env-switch nosuch", "");
        end = System.currentTimeMillis() + 10_000;
        while (!callback.statuses.stream().anyMatch(s -> s.contains("error")) && System.currentTimeMillis() < end) {
            TestServerApp.runFor(20);
        }
        assertEquals(List.of(" cancel ", "nosuch request-api ", "nosuch error-api Can't find env[nosuch]"),
                callback.statuses);
    }
}
