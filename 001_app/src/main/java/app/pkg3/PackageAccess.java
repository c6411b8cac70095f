package app.pkg3;

import monitor.SystemApiImpl;

import java.util.HashSet;

public interface PackageAccess {
    /**
     * Shared default, created once when the interface is initialised.
     */
    SystemApiImpl DEFAULT = new SystemApiImpl(3);

    HashSet getPackages(String str, String str2);

    boolean isAllowed(String str);

    boolean isDenied(String str);

    boolean isProtected(String str);

    boolean isEnabled();
}
