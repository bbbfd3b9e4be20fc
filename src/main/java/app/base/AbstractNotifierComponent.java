/*
 * Abstract class with no body that bundles four interfaces into one supertype.
 */
package app.base;

public abstract class AbstractNotifierComponent
        implements tf.b_2, yf.a_2.a_3, yf.b_2.d_2, ag.a_2 {
}
