/*
 * Shared stateless adapter whose iterate casts the subject to ArticleBlock and delegates to
 * BlockIterableFactory.iterableOf; a subject of any other type throws ClassCastException.
 */
package app.iterables;

import app.blocks.ArticleBlock;
import app.callbacks.ActivityCallbacks;

public class BlockIterableAdapter implements ActivityCallbacks.IterableFactory {
    public static final BlockIterableAdapter instance = new BlockIterableAdapter();

    @Override
    public Iterable iterate(Object subject) {
        return BlockIterableFactory.iterableOf((ArticleBlock) subject);
    }
}
