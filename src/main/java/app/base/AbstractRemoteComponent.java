/*
 * Abstract class with no body that bundles three interfaces into one supertype.
 */
package app.base;

public abstract class AbstractRemoteComponent implements tf.e_2, ag.a_2, uh.k_2 {
}
