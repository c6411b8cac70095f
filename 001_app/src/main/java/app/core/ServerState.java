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
        /** The env the server now runs against (serverToken). */
        public void setEnv(String env) {
            serverToken = env == null ? "" : env;
        }

        /** The package an install through the server is under way for (serverPath). */
        public void setPackage(String pkg) {
            serverPath = pkg == null ? "" : pkg;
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
