/*
 * Abstract class with no body that bundles fourteen interfaces into one type. Through
 * DrawerMenuInjector, a concrete subclass must supply inject for a DrawerMenuFragment.
 */
package app.base;

import app.articles.binding.ArticleListFragmentInjector;

import melrabex.FragmentAction;

import ui.drawer.DrawerMenuInjector;

public abstract class AbstractFullComponent
        implements tf.c_2,
        xf.a_2.b_2,
        yf.i_2.c_2,
        ag.a_2,
        ArticleListFragmentInjector,
        pg.h_2,
        sg.d_2,
        FragmentAction,
        DrawerMenuInjector,
        gh.i_2,
        ih.a_2,
        qh.c_2,
        rh.a_2,
        sh.h_2 {
}
