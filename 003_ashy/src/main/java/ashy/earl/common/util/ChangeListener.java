/*
 * Empty abstract base type for the entries kept in the package listener lists.
 */
package ashy.earl.common.util;

public abstract class ChangeListener {
}
