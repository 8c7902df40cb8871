package freemarker.ext.util;

import java.io.IOException;
import java.io.Writer;

/**
 * This class is used to create a simple buffered writer used for template processing.
 * <p>
 * The main difference with the similar classes is that this class doesn't have
 * a synchronization code at all. It means this class is not thread safe.
 */
public final class TemplateBufferedWriter extends Writer {

    /**
     * Default buffer size
     */
    private static final int DEFAULT_BUFFER_SIZE = 2048;

    /**
     * Output writer
     */
    private final Writer parentWriter;

    /**
     * Buffer used by the class
     */
    private final char[] buffer;

    /**
     * Current offset
     */
    private int offset = 0;

    /**
     * Creates a cached buffered writer with the default buffer size
     *
     * @param parentWriter Parent writer
     */
    public TemplateBufferedWriter(Writer parentWriter) {
        // The parent becomes the inherited lock object, but no method here synchronizes on it.
        super(parentWriter);

        this.parentWriter = parentWriter;
        buffer = new char[DEFAULT_BUFFER_SIZE];
    }

    /**
     * Creates a cached buffered writer with the predefined buffer size
     *
     * @param parentWriter Parent writer
     * @param bufferSize   Size of the buffer
     */
    public TemplateBufferedWriter(Writer parentWriter, int bufferSize) {
        super(parentWriter);

        this.parentWriter = parentWriter;
        buffer = new char[bufferSize];
    }

    /**
     * Method writes array of characters {@code cbuf}
     * with offset {@code off} and length {@code len}
     * into the {@link TemplateBufferedWriter} buffer
     * starting from the current offset {@link #offset}.
     * In case if the buffer doesn't have enough space
     * then the method fills and flushes the buffer into the parent
     * writer, and then either copies the remaining characters into
     * the internal buffer or, if they don't fit, writes them
     * directly to the parent writer.
     *
     * @param cbuf array of characters to write
     * @param off  offset of characters into {@code cbuf}
     * @param len  number of characters to write
     * @throws IOException Thrown in case of I/O error
     */
    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        // Invariant: offset stays below buffer.length after every call, so the buffer is never
        // left full. The strict comparison sends len == bufAvail to the else branch, which fills
        // the buffer exactly and flushes it.
        int bufAvail = buffer.length - offset;

        if (len < bufAvail) {
            System.arraycopy(cbuf, off, buffer, offset, len);
            offset += len;
        } else {
            // The buffer is topped up and flushed before the rest is written, so the parent
            // receives characters in order. Example with 2048 chars: offset 2000 and len 100 give
            // bufAvail 48. 48 chars are copied, 2048 are flushed, and the remaining 52 go to the
            // start of the buffer with offset 52. With len 5000 the remaining 4952 go straight to
            // the parent and offset becomes 0.
            System.arraycopy(cbuf, off, buffer, offset, bufAvail);
            parentWriter.write(buffer, 0, buffer.length);

            if (len - bufAvail >= buffer.length) {
                parentWriter.write(cbuf, off + bufAvail, len - bufAvail);
                offset = 0;
            } else {
                offset = len - bufAvail;
                if (offset > 0)
                    System.arraycopy(cbuf, off + bufAvail, buffer, 0, offset);
            }
        }
    }

    /**
     * Writes a single character into the buffer.
     * If the buffer is full then it is flushed to
     * the parent writer.
     *
     * @param c character to write into a buffer
     * @throws IOException Thrown in case of I/O error
     */
    @Override
    public void write(int c) throws IOException {
        // This relies on offset being below buffer.length on entry. Flushing when the buffer is
        // full keeps that true for the next call.
        buffer[offset++] = (char) c;

        if (offset == buffer.length) {
            parentWriter.write(buffer, 0, buffer.length);
            offset = 0;
        }
    }

    /**
     * Writes an array of characters into the call of {@link #write(char[], int, int) write}
     * method with offset 0 and length of the array.
     *
     * @param cbuf array of characters to write
     * @throws IOException Thrown in case of I/O error
     */
    @Override
    public void write(char[] cbuf) throws IOException {
        write(cbuf, 0, cbuf.length);
    }

    /**
     * Writes a string into the call of {@link #write(String, int, int) write}
     * method with offset 0 and length of the string.
     *
     * @param str string to write
     * @throws IOException Thrown in case of I/O error
     */
    @Override
    public void write(String str) throws IOException {
        write(str, 0, str.length());
    }

    /**
     * Method writes string {@code str} with
     * offset {@code off} and length {@code len}
     * into the {@link TemplateBufferedWriter} buffer
     * starting from the current offset {@link #offset}.
     * In case if the buffer doesn't have enough space
     * then the method fills and flushes the buffer into the parent
     * writer, and then either copies the remaining characters into
     * the internal buffer or, if they don't fit, writes them
     * directly to the parent writer.
     *
     * @param str string to write
     * @param off offset of characters into {@code str}
     * @param len number of characters to write
     * @throws IOException Thrown in case of I/O error
     */
    @Override
    public void write(String str, int off, int len) throws IOException {
        // Same steps as the char array version, using getChars. off + len must not exceed
        // str.length().
        int bufAvail = buffer.length - offset;

        if (len < bufAvail) {
            str.getChars(off, off + len, buffer, offset);
            offset += len;
        } else {
            str.getChars(off, off + bufAvail, buffer, offset);
            parentWriter.write(buffer, 0, buffer.length);

            if (len - bufAvail >= buffer.length) {
                parentWriter.write(str, off + bufAvail, len - bufAvail);
                offset = 0;
            } else {
                offset = len - bufAvail;
                if (offset > 0)
                    str.getChars(off + bufAvail, off + len, buffer, 0);
            }
        }
    }


    /**
     * Method flushes the internal buffer into the parent
     * writer and flushes the parent writer.
     *
     * @throws IOException Thrown in case of I/O error
     */
    @Override
    public void flush() throws IOException {
        // Only the filled part is written. With offset 0 nothing is pending and only the parent is
        // flushed.
        if (offset > 0) {
            parentWriter.write(buffer, 0, offset);
            offset = 0;
        }
        parentWriter.flush();
    }

    /**
     * Method flushes the internal buffer into the parent writer
     * <i>without</i> flushing the parent.
     *
     * @throws IOException Thrown in case of I/O error
     */
    public void flushBuffer() throws IOException {
        // Same as flush but leaves the parent unflushed, so the characters may still sit in the
        // parent's own buffer.
        if (offset > 0) {
            parentWriter.write(buffer, 0, offset);
            offset = 0;
        }
    }

    /**
     * Method flushes the writer and closes the parent writer
     *
     * @throws IOException Thrown in case of I/O error
     */
    @Override
    public void close() throws IOException {
        // Flushing must come first, or the buffered characters would never reach the parent before
        // it closes.
        flush();
        parentWriter.close();
    }

}
