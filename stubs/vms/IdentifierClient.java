package vms;

/**
 * Stand-in for the vivo VMS identifier SDK's client (IdentifierIdClient, which reads the OAID/VAID/AAID
 * from content://com.vivo.vms.IdProvider). Only the member VmsSdkObserver calls is here.
 */
public final class IdentifierClient {
    /** Ids whose provider row changed since they were last read, by client id (0 OAID, 1 VAID, 2 AAID). */
    private static final java.util.Set<Integer> changed = new java.util.HashSet<>();

    /** The provider told of a change of this id: it is read again on the next request. */
    public static synchronized void handleChange(int clientId) {
        changed.add(clientId);
    }

    /** True once (then reset) when the id of this client changed. */
    public static synchronized boolean takeChanged(int clientId) {
        return changed.remove(clientId);
    }
}
