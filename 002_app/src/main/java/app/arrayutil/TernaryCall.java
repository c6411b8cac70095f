package app.arrayutil;

/**
 * Base for three-argument nodes; it adds nothing to TracedCall.
 */
public abstract class TernaryCall extends TracedCall {

}
