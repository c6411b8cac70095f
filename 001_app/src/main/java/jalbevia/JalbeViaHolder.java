/*
 * Passes the MultiDispatcher to the remote getBootenv call so its delegate can be read afterward.
 */
package jalbevia;

import app.profile.install.MultiDispatcher;

public final class JalbeViaHolder {

    public final MultiDispatcher service;

    public JalbeViaHolder(MultiDispatcher service) {
        this.service = service;
    }
}
