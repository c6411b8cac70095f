/*
 * Holds one JalbeViaManager, created and connected when this class initializes.
 */
package jalbevia;

public abstract class JalbeViaManagerHolder {

    // Singleton instance
    public final static JalbeViaManager manager = new JalbeViaManager();
}
