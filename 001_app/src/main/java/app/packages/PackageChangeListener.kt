package app.packages

/**
 * A listener of PackageMonitor: the package broadcasts it hears are dispatched by the listener's
 * index (see SystemEventReceiver kind 5).
 */
interface PackageChangeListener
