/*
 * Final class that declares no members.
 */
package ashy.earl.common.util;

public final class ServiceHelper {
}
