package app.binding;

/**
 * Base for deferred calls whose work runs later through invokeBody.
 */
public abstract class Binding extends AbstractFunction {

  public abstract void bind(Object instance, Object selector);
}
