package app.core;

import adb.PackageDeleteObserver;

/**
 * Package delete observer that adds no behaviour of its own.
 */
public final class ServiceEvent extends PackageDeleteObserver {}
