package app.core;

import app.pkg3.PackageAccess;
import app.screen3.ScreenManager;

/**
 * Process-wide mutable server settings. Strings start empty, serverVersion starts at 0, and
 * packageAccess starts as DEFAULT.
 */
public abstract class ServerState {
    public static String serverHost = "";
    public static String serverToken = "";
    public static String serverPath = "";
    public static PendingInstall pendingInstall;
    public static PackageAccess packageAccess;
    public static int serverVersion;

    /** Sets the server-wide env and install marks (console/open-API installs, env switch). */
    public static final ServerManager serverManager = new ServerManager();

    public static ServerManager getTracker() {
        return serverManager;
    }

    public static final class ServerManager {
        /** Lets the next verified server install change the env to env (PkgVerifier: "force"). */
        public void setEnv(String env) {
            packageAccess.isAllowed(env == null ? "" : env);
        }

        /** Lets the next verified install of pkg through (PkgVerifier: "server-allow"; isDenied clears it). */
        public void setPackage(String pkg) {
            packageAccess.isProtected(pkg);
        }

        public void track(String pkg) {
            setPackage(pkg);
        }
    }

    /** The screen state the server keeps (its screenInfo is null until the screen is known). */
    public static ScreenManager getConfig() {
        return ScreenManager.getInstance();
    }

    static {
        PackageAccess access = PackageAccess.DEFAULT;
        packageAccess = access;
    }
}
