/*
 * Abstract base type that is both Closeable and Flushable and declares no members of its own.
 */
package http;

import java.io.Closeable;
import java.io.Flushable;

public abstract class AbstractCloseableSink implements Closeable, Flushable {
}
