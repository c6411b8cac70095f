package app.core;

import adb.PackageDataObserver;

/**
 * Package data observer that adds no behaviour of its own.
 */
public final class StatusEvent extends PackageDataObserver {}
