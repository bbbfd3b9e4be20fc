/*
 * Abstract class with no body that bundles three interfaces into one supertype.
 */
package app.base;

public abstract class AbstractCompositeListener implements tf.f_2, xf.c_2.c_3, ag.a_2 {}
