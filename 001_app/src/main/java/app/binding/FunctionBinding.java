/*
 * Abstract BaseBinding subtype that only forwards its class and name upward.
 */
package app.binding;

public abstract class FunctionBinding extends BaseBinding {

  public FunctionBinding(Class instance, String name) {
    super(instance, name);
  }
}
