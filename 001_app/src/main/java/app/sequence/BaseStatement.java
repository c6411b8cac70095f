/*
 * Abstract base that adds no members to ActionBuilder; subclasses get its behavior unchanged.
 */
package app.sequence;

import sorting.ActionBuilder;

public abstract class BaseStatement extends ActionBuilder {
}
