/*
 * Abstract base type that declares its subclasses KSerializer implementations.
 */
package app.error;

import kotlinx.serialization.KSerializer;

public abstract class BaseSerializer implements KSerializer {}
