package bridge;

/**
 * DorsazoApiBroker's companion object; it holds nothing.
 */
public final class ApiBrokerCompanion {
}
