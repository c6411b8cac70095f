/*
 * Declares no members and, being abstract, cannot be instantiated.
 */
package ashy.earl.common.util;

public abstract class CommonHelper {
}
