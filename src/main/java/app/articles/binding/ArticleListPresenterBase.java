package app.articles.binding;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import app.analytics.AdapterDiffing;
import app.datasource.ArticleDataSource;

/**
 * Adapter base for the article list. Subclasses supply binding, loading, release, the enabled flag
 * and the data source.
 */
public abstract class ArticleListPresenterBase extends RecyclerView.h_2 implements AdapterDiffing {

    public abstract void bind(Context context, Map extras);

    public abstract void load();

    public abstract void release();

    public abstract boolean isEnabled();

    public abstract ArticleDataSource dataSource();
}
