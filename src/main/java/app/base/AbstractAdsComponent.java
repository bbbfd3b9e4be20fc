/*
 * Abstract class with no body that only bundles three interfaces into one type.
 */
package app.base;

public abstract class AbstractAdsComponent implements tf.d_2, ag.a_2, gh.n_2 {
}
