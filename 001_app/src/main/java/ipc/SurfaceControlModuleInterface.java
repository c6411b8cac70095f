package ipc;


/**
 * The surface-control module as adb.SurfaceControlModule names it.
 */
public interface SurfaceControlModuleInterface extends ISurfaceControlModule {
}
