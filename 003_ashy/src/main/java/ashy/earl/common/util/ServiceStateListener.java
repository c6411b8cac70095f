package ashy.earl.common.util;

/**
 * Declares no methods; the broker only stores, deduplicates and removes instances.
 */
public interface ServiceStateListener {
}
