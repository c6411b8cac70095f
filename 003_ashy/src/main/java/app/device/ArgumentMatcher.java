package app.device;

/**
 * DeviceApiImpl's companion object; it holds nothing.
 */
public final class ArgumentMatcher {
}
