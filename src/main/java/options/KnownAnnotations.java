/*
 * Singleton exposing one fixed, shared set of two annotation names, given as FqName values built
 * from fully qualified strings.
 */
package options;

import collections.SetsKt;

import java.util.Set;

import names.FqName;

public final class KnownAnnotations {
    public static final Set NO_INFER_AND_EXACT;
    public static final KnownAnnotations INSTANCE;

    static {
        // INSTANCE is assigned before the set is built, but getAnnotations reads the static set
        // directly, so that order does not affect its result.
        KnownAnnotations instance = new KnownAnnotations();
        INSTANCE = instance;
        NO_INFER_AND_EXACT = SetsKt.setOf(new FqName[]{new FqName("kotlin.internal.NoInfer"), new FqName("kotlin.internal.Exact")});
    }

    public final Set getAnnotations() {
        return NO_INFER_AND_EXACT;
    }
}
