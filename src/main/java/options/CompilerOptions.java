/*
 * Contract for a set of options: state queries, included and excluded name sets, and setters for
 * flags and handlers. OptionQueries adds static helpers that read values through getSettings.
 */
package options;

import java.util.Set;

public abstract interface CompilerOptions {
    public abstract boolean isEnabled();

    public abstract Set getIgnoredNames();

    public abstract CompilerSettings getSettings();

    public abstract boolean isRecording();

    public abstract void setCacheEnabled(boolean cacheEnabled);

    public abstract void setCallback(OptionCallback callback);

    public abstract void setDebugMode(boolean debugMode);

    public abstract void setExcluded(Set excluded);

    public abstract void setFilter(OptionFilter filter);

    public abstract void setHandler(OptionHandler handler);

    public abstract void setIncluded(Set included);

    public abstract void setLogging(boolean logging);

    public abstract void setReporting(boolean reporting);

    public abstract void setStrictMode(boolean strictMode);

    public abstract void setTracing(boolean tracing);

    public abstract void setVerbose(boolean verbose);

    /**
     * A class nested in an interface is implicitly public and static; being abstract, this one
     * serves only as a holder for static helpers. Each helper calls getSettings on every use and
     * does not cache the result, so a null settings object makes it throw NullPointerException.
     */
    abstract class OptionQueries {

        public static boolean isSkipEnabled(CompilerOptions compilerOptions) {
            return compilerOptions.getSettings().isSkipEnabled();
        }

        public static boolean isCheckEnabled(CompilerOptions compilerOptions) {
            return compilerOptions.getSettings().isCheckEnabled();
        }
    }
}
