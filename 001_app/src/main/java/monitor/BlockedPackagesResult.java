/*
 * Immutable value holder wrapping one list of blocked packages, with equality, hashing and text
 * form all passed on to that list.
 */
package monitor;

import java.util.List;

public final class BlockedPackagesResult {
    public final Object blockedPackages;

    @Override
    public final boolean equals(Object other) {
        boolean z;
        if (this != other) {
            if (other instanceof BlockedPackagesResult) {
                BlockedPackagesResult result = (BlockedPackagesResult) other;
                // Two results are equal when their lists are equal, even if they are different
                // instances. The field must be non-null, because both equals and hashCode call it
                // directly.
                if (blockedPackages.equals(result.blockedPackages)) {
                    return true;
                }
            }
            z = false;
        } else {
            z = true;
        }
        return z;
    }

    @Override
    public final int hashCode() {
        return blockedPackages.hashCode();
    }

    @Override
    public final String toString() {
        return "Result(blockedPackages=" + this.blockedPackages + ")";
    }

    public BlockedPackagesResult(List blockedPackages2) {
        this.blockedPackages = blockedPackages2;
    }
}
