/*
 * Abstract base for functions applied to an instance and a decoded state; each construction
 * increments instanceCount under a class lock.
 */
package app.binding;

public abstract class BaseBinding implements kotlin.Function {
  public static int instanceCount;

  public BaseBinding(Class instance, String name) {
    synchronized (BaseBinding.class) {
      BaseBinding.instanceCount++;
    }
  }

  public abstract Object apply(Object instance, ParcelDecoder state);
}
