/*
 * Contract for a byte-array transformation that reports whether it is ready.
 */
package security;

public interface Transform
{
    boolean isReady();
    byte[] transform(byte[] data);
}
