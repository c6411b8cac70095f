/*
 * Defaults subtype with no fields or methods of its own.
 */
package app.state;

import app.util3.Defaults;

public final class PlaceholderState extends Defaults {
}
