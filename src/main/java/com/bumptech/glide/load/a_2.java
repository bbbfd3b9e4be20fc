/*
 * Finds an image's orientation or type by asking a list of ImageHeaderParser objects in order and
 * returning the first definite answer. Each entry method takes an InputStream, a ByteBuffer or a
 * ParcelFileDescriptorRewinder and wraps it in a g_2 or h_2 callback. It then hands the callback
 * to the loop d for orientation, where -1 means unknown, or to h for type, where ImageType.UNKNOWN
 * means unknown. After every parser, each callback puts the source back at its start by stream
 * reset, buffer rewind or descriptor rewind, so the next parser reads the same bytes. An exception
 * from any parser stops the loop and propagates to the caller.
 */
package com.bumptech.glide.load;

import bufferedio.PooledBufferedInputStream;

import bufferutil.ByteBuffers;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import recycle.ArrayBufferPool;

public abstract class a_2 {

    public static int b(List list, InputStream inputStream, final ArrayBufferPool arrayPool) throws IOException {
        // A null stream yields -1 without asking any parser.
        if (inputStream == null) {
            return -1;
        }
        // Several parsers can read the same header only through mark and reset, so a stream
        // without mark support is first wrapped in a pooled buffered stream.
        if (!inputStream.markSupported()) {
            inputStream = new PooledBufferedInputStream(inputStream, arrayPool);
        }
        // The read limit bounds how far parsers may read while reset is still sure to return to
        // this point.
        inputStream.mark(5242880);
        final InputStream finalInputStream = inputStream;
        return d(list, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(finalInputStream, arrayPool);
                } finally {
                    // This runs on both success and exception, so the next parser in d starts
                    // again from the mark.
                    finalInputStream.reset();
                }
            }
        });
    }

    /**
     * Calls the callback for each parser in list order and returns the first result other than -1.
     * An empty list, or a list where every parser answers -1, gives -1. For example, answers of
     * -1, 6 and 3 give 6, and the third parser is never asked. Elements are cast to
     * ImageHeaderParser, so an element of another type fails with ClassCastException.
     */
    public static int d(List list, g_2 orientationCallback) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            int apply = orientationCallback.a((ImageHeaderParser) list.get(i));
            if (apply != -1) {
                return apply;
            }
        }
        return -1;
    }

    public interface g_2 {
        int a(ImageHeaderParser parser) throws IOException;
    }

    public static int c(List list, final ByteBuffer byteBuffer, final ArrayBufferPool arrayPool) throws IOException {
        // A null buffer gives -1 without asking any parser.
        if (byteBuffer == null) {
            return -1;
        }
        return d(list, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(byteBuffer, arrayPool);
                } finally {
                    // Rewinding sets the position back to zero, so each parser sees the buffer
                    // from its start.
                    ByteBuffers.rewind(byteBuffer);
                }
            }
        });
    }

    public static int a(List list, final ParcelFileDescriptorRewinder rewinder, final ArrayBufferPool arrayPool) throws IOException {
        return d(list, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                int orientation;
                PooledBufferedInputStream bufferedStream = null;
                try {
                    // Each parser gets a fresh buffered stream over the descriptor, which
                    // rewindAndGet has just positioned at the start.
                    bufferedStream = new PooledBufferedInputStream(
                            new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), arrayPool);
                    orientation = parser.getOrientation(bufferedStream, arrayPool);
                } catch (Throwable th) {
                    if (bufferedStream != null) {
                        bufferedStream.release();
                    }
                    rewinder.rewindAndGet();
                    throw th;
                }
                // The success path does the same as the catch block: it releases the pooled
                // buffers, then rewinds for the next parser.
                bufferedStream.release();
                rewinder.rewindAndGet();
                return orientation;
            }
        });
    }

    public static ImageHeaderParser.ImageType f(List list, InputStream inputStream, ArrayBufferPool arrayPool) throws IOException {
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!inputStream.markSupported()) {
            inputStream = new PooledBufferedInputStream(inputStream, arrayPool);
        }
        inputStream.mark(5242880);
        final InputStream finalInputStream = inputStream;
        return h(list, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(finalInputStream);
                } finally {
                    finalInputStream.reset();
                }
            }
        });
    }

    /**
     * This is the same first-answer loop as d, with UNKNOWN as the not-found value and as the
     * result for an empty list.
     */
    public static ImageHeaderParser.ImageType h(List list, h_2 imageTypeCallback) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType apply = imageTypeCallback.a((ImageHeaderParser) list.get(i));
            if (apply != ImageHeaderParser.ImageType.UNKNOWN) {
                return apply;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    public interface h_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException;
    }

    public static ImageHeaderParser.ImageType g(List list, ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        } else {
            final ByteBuffer fByteBuffer = byteBuffer;
            return h(list, new h_2() {
                @Override
                public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                    try {
                        return parser.getType(fByteBuffer);
                    } finally {
                        ByteBuffers.rewind(fByteBuffer);
                    }
                }
            });
        }
    }

    public static ImageHeaderParser.ImageType e(List list, final ParcelFileDescriptorRewinder rewinder, final ArrayBufferPool arrayPool) throws IOException {
        return h(list, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                ImageHeaderParser.ImageType type;
                PooledBufferedInputStream bufferedStream = null;
                try {
                    bufferedStream = new PooledBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), arrayPool);
                    type = parser.getType(bufferedStream);
                } catch (Throwable th) {
                    if (bufferedStream != null) {
                        bufferedStream.release();
                    }
                    rewinder.rewindAndGet();
                    throw th;
                }
                bufferedStream.release();
                rewinder.rewindAndGet();
                return type;
            }
        });
    }
}
