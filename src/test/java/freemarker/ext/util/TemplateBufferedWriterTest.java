/*
 * Checks that TemplateBufferedWriter holds written characters until its buffer fills or it is
 * flushed, and how its flush, flushBuffer and close reach the parent writer. The Parent double
 * records flush and close calls instead of acting on them.
 */
package freemarker.ext.util;

import org.junit.Test;

import java.io.IOException;
import java.io.StringWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Tests of {@link TemplateBufferedWriter}
 */
public class TemplateBufferedWriterTest {

    /**
     * Parent writer which records flush and close calls
     */
    private static final class Parent extends StringWriter {
        private boolean flushed;
        private boolean closed;

        @Override
        public void flush() {
            flushed = true;
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    @Test
    public void collectsWritesUntilFlush() throws IOException {
        Parent parent = new Parent();
        TemplateBufferedWriter writer = new TemplateBufferedWriter(parent);
        writer.write("ab");
        writer.write(new char[]{'c', 'd'});
        writer.write('e');
        assertEquals("", parent.toString());

        writer.flush();
        assertEquals("abcde", parent.toString());
        assertTrue(parent.flushed);
    }

    @Test
    public void writesThatFillOrExceedTheBuffer() throws IOException {
        StringWriter parent = new StringWriter();
        // Capacity 4: "ab" stays buffered; "cdef" fills the buffer to "abcd", which is sent while
        // "ef" waits; "gh" fills it again to send "efgh"; the 8-character array then arrives in
        // full.
        TemplateBufferedWriter writer = new TemplateBufferedWriter(parent, 4);
        writer.write("ab");
        writer.write("cdef");
        assertEquals("abcd", parent.toString());
        writer.write(new char[]{'g', 'h'});
        assertEquals("abcdefgh", parent.toString());
        writer.write("ijklmnop".toCharArray(), 0, 8);
        assertEquals("abcdefghijklmnop", parent.toString());
        writer.write("qr");
        // After "qr" is buffered, the 8 characters taken from index 1, which skips "0", must all
        // arrive, leaving nothing buffered.
        writer.write("0stuvwxyz", 1, 8);
        assertEquals("abcdefghijklmnopqrstuvwxyz", parent.toString());
    }

    @Test
    public void singleCharacterAtFullBufferIsSent() throws IOException {
        StringWriter parent = new StringWriter();
        // With capacity 2 the buffer is sent as soon as the second character fills it, not on the
        // next write.
        TemplateBufferedWriter writer = new TemplateBufferedWriter(parent, 2);
        writer.write('a');
        assertEquals("", parent.toString());
        writer.write('b');
        assertEquals("ab", parent.toString());
    }

    @Test
    public void flushBufferDoesNotFlushParentAndCloseClosesIt() throws IOException {
        Parent parent = new Parent();
        TemplateBufferedWriter writer = new TemplateBufferedWriter(parent);
        writer.write("ab");
        // flushBuffer pushes buffered text to the parent without calling the parent's flush,
        // unlike flush in the first test.
        writer.flushBuffer();
        assertEquals("ab", parent.toString());
        assertFalse(parent.flushed);

        writer.write("cd");
        // close must send the remaining "cd" before the parent is closed.
        writer.close();
        assertEquals("abcd", parent.toString());
        assertTrue(parent.closed);
    }
}
