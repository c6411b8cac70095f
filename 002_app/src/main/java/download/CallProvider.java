package download;

import Z.z_2;

/**
 * Has a single abstract method, so a lambda can implement it.
 */
public interface CallProvider {
    z_2 call();
}
