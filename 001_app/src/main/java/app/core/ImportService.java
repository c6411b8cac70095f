package app.core;

import android.app.Service;

/**
 * Import service base class that adds no members.
 */
public abstract class ImportService extends Service {}
