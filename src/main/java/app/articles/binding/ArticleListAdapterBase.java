/*
 * Declares what the article list needs from its adapter beyond RecyclerView's own contract:
 * binding with extra content keyed by integer, loading, releasing, clearing, an enabled flag and a
 * boolean data-source flow.
 */
package app.articles.binding;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import app.analytics.AdapterDiffing;
import articleList.ArticleListContentEntity;
import frontpage.blocks.BlockViewHolder;
import kotlinx.coroutines.flow.StateFlow;

/**
 * Adapter base for the article list. Subclasses supply binding, loading, release, the enabled flag
 * and the data source.
 */
public abstract class ArticleListAdapterBase extends RecyclerView.Adapter<BlockViewHolder> implements AdapterDiffing {

    public abstract void bind(Context context, Map<Integer, ArticleListContentEntity> extras);

    public abstract void load();

    public abstract void release();

    public abstract void clear();

    public abstract boolean isEnabled();

    /**
     * A StateFlow, so callers can read the current value or collect its changes.
     */
    public abstract StateFlow<Boolean> getDataSource();
}
