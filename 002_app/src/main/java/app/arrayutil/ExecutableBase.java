/*
 * Common base linking traced calls to the cancellable task type.
 */
package app.arrayutil;

import task.Cancellable;

public abstract class ExecutableBase extends Cancellable {
}
