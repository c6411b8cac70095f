package app.netcore;

import app.policy.ErrorPolicies;

/**
 * Decides, for a failed cloud call, whether the next node is tried (true) or the error is thrown
 * at once (false).
 */
public interface ErrorHandler {
    /** The usual policy: network and server failures move on to the next node. */
    ErrorHandler cache = new ErrorPolicies(6);

    boolean handleError(NetCoreException exception);
}
