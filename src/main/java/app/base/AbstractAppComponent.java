/*
 * Abstract class with no body that bundles six interfaces, among them ArticleListInjector, into
 * one type.
 */
package app.base;

import app.articles.binding.ArticleListInjector;

public abstract class AbstractAppComponent
        implements tf.a_2,
        xf.a_2.a_3,
        yf.f_2.a_2,
        yf.i_2.b_2,
        ag.a_2,
        ArticleListInjector {
}
