package adb;

/**
 * The receiver of the control module's log entries (app.core.ValbeRenService); ModuleStub kind 4
 * hands each entry to it.
 */
public interface ControlListener {
}
