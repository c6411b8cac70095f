/*
 * Pairs an int index with an object; PackageVerifier registers one as its PackageMonitor listener.
 */
package app.verify;

public final class IndexedValue implements app.packages.PackageChangeListener {
    public final int index;
    public final Object value;
    
    public IndexedValue(int index, Object value) {
        this.index = index;
        this.value = value;
    }
}
