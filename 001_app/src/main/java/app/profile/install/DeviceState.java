package app.profile.install;

/**
 * A connection event passed on as an error; the message names the event.
 */
public final class DeviceState extends Exception {
    public DeviceState(String event) {
        super(event);
    }
}
