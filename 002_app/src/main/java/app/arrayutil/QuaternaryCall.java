/*
 * Base for four-argument traced calls; adds nothing to the traced call.
 */
package app.arrayutil;

public abstract class QuaternaryCall extends TracedCall {

}
