/*
 * Byte-stream helpers. readAll fills a queue of chunks that grow in size and then joins them with
 * joinBuffers into one array. copy moves one stream into another through an 8192-byte buffer.
 * NULL_OUTPUT_STREAM keeps no bytes, and its array writes only hand their arguments to o_2 calls.
 */
package streams;

import ba.o_2;

import ea.b_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

public abstract class StreamUtils {

  public static byte[] newBuffer() {
    return new byte[8192];
  }

  /**
   * Joins the queued chunks into a totalLen-byte array, taking from the last chunk only what is
   * still needed. Example: chunks of 128 and 512 bytes with totalLen 300 copy all 128, then 172
   * bytes at index 128. When the first chunk is longer, copyOf trims it: 128 bytes with totalLen
   * 50 gives 50.
   */
  public static byte[] joinBuffers(Queue<byte[]> bufs, int totalLen) {
    if (bufs.isEmpty()) {
      return new byte[0];
    }
    byte[] first = bufs.remove();
    // A chunk that exactly matches totalLen is returned as the queued array itself, without
    // copying.
    if (first.length == totalLen) {
      return first;
    }
    int remaining = totalLen - first.length;
    byte[] result = Arrays.copyOf(first, totalLen);
    while (remaining > 0) {
      byte[] buf = bufs.remove();
      int bytesToCopy = Math.min(remaining, buf.length);
      int resultIndex = totalLen - remaining;
      System.arraycopy(buf, 0, result, resultIndex, bytesToCopy);
      remaining -= bytesToCopy;
    }
    return result;
  }

  /**
   * Counts and returns the bytes written. A read result of -1 ends the loop, and any exception,
   * IOException included, leaves unchecked.
   */
  public static long copy(InputStream from, OutputStream to) {
    try {
      o_2.o(from);
      o_2.o(to);
      byte[] buf = newBuffer();
      long total = 0;
      while (true) {
        int r = from.read(buf);
        if (r == -1) {
          break;
        }
        to.write(buf, 0, r);
        total += r;
      }
      return total;
    } catch (Throwable thrown) {
      // Writing throw around the call only satisfies the compiler, because sneakyThrow itself
      // throws.
      throw sneakyThrow(thrown);
    }
  }

  public static byte[] readAll(InputStream in) throws IOException {
    o_2.o(in);
    return readInto(in, new ArrayDeque<byte[]>(20), 0);
  }

  /**
   * Reads to end of stream into new chunks appended to bufs, continuing the count from totalLen.
   * The first chunk size is twice the highest power of two in totalLen, clamped to 128..8192:
   * totalLen 0 gives 128, and totalLen 1000 gives 1024. Later sizes come from b_2.f with 4 below
   * 4096 and with 2 otherwise.
   */
  public static byte[] readInto(
      InputStream in, Queue<byte[]> bufs, int totalLen) throws IOException {
    int bufSize = Math.min(8192, Math.max(128, Integer.highestOneBit(totalLen) * 2));
    // 2147483639 caps the total number of bytes; each chunk is trimmed so the running total never
    // passes it.
    while (totalLen < 2147483639) {
      int readSize = Math.min(bufSize, 2147483639 - totalLen);
      byte[] buf = new byte[readSize];
      bufs.add(buf);
      int off = 0;
      while (off < readSize) {
        int r = in.read(buf, off, readSize - off);
        if (r == -1) {
          // When the stream ends mid-chunk, joinBuffers cuts the partly filled last chunk down to
          // totalLen.
          return joinBuffers(bufs, totalLen);
        }
        off += r;
        totalLen += r;
      }
      bufSize = b_2.f(bufSize, bufSize < 4096 ? 4 : 2);
    }
    // Once at the cap, a single extra read decides the outcome: end of stream returns the capped
    // array, and any further byte throws.
    int b = in.read();
    if (b == -1) {
      return joinBuffers(bufs, 2147483639);
    } else {
      throw new OutOfMemoryError("input is too large to fit in a byte array");
    }
  }

  public static final OutputStream NULL_OUTPUT_STREAM =
      new OutputStream() {
        @Override
        public void write(int b) {
        }

        @Override
        public void write(byte[] b) {
          o_2.o(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
          o_2.o(b);
          o_2.t(off, off + len, b.length);
        }

        @Override
        public String toString() {
          return "ByteStreams.nullOutputStream()";
        }
      };

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
