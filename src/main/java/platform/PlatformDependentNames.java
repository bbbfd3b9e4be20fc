/*
 * Holds one shared FqName constant, built once at class load, and a static getter that returns it.
 */
package platform;

import names.FqName;

public abstract class PlatformDependentNames {
    public static final FqName PLATFORM_DEPENDENT = new FqName("kotlin.internal.PlatformDependent");

    public static final FqName getPlatformDependent() {
        return PLATFORM_DEPENDENT;
    }
}
