/*
 * Abstract class with no body that bundles two interfaces into one supertype.
 */
package app.base;

public abstract class AbstractCompositeHandler implements tf.g_2, ag.a_2 {}
