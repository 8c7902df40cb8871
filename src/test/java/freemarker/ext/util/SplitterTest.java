/*
 * Exercises Splitter, which reads text holding "<!-- Filename: ... -->" marker lines and writes
 * the lines after each marker into the named file. Every test writes below DIR, which cleanDir
 * empties before each test, and reads the outputs back as UTF-8. Main is driven both with file
 * arguments and with standard input, and the swapped global streams are restored in finally blocks
 * so later tests see the real ones.
 */
package freemarker.ext.util;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * Tests of {@link Splitter}; output goes below {@code target/split-test}
 */
public class SplitterTest {

    private static final String DIR = "target/split-test/";

    @Before
    public void cleanDir() throws IOException {
        File dir = new File(DIR);
        // listFiles gives null when the directory does not exist yet, as on a first run; deletion
        // is flat, so DIR must hold no subfolders.
        File[] files = dir.listFiles();
        if (files != null)
            for (File file : files)
                Files.delete(file.toPath());
        dir.mkdirs();
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DIR + name).toPath()), StandardCharsets.UTF_8);
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void mainSplitsFilesAndReportsMissingOnes() throws IOException {
        // The second marker has spaces before and after it, which must still be recognised; the
        // written files use the platform line separator, hence %n in the expected texts.
        String combined = "<!-- Filename: " + DIR + "a.txt -->\nA1\nA2\n"
                + "  <!-- Filename: " + DIR + "b.txt -->  \nB1\n";
        Files.write(new File(DIR + "combined.txt").toPath(), combined.getBytes(StandardCharsets.UTF_8));

        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream oldErr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            // The missing file comes first to show that it is reported on standard error and
            // skipped while the next argument is still split.
            Splitter.main(new String[]{DIR + "missing.txt", DIR + "combined.txt"});
        } finally {
            System.setErr(oldErr);
        }

        assertEquals("Cannot find file " + DIR + "missing.txt, ignoring.", err.toString().trim());
        assertEquals(String.format("A1%nA2%n"), read("a.txt"));
        assertEquals(String.format("B1%n"), read("b.txt"));
    }

    @Test
    public void mainSplitsStandardInput() throws IOException {
        InputStream oldIn = System.in;
        System.setIn(stream("<!-- Filename: " + DIR + "in.txt -->\nfrom stdin\n"));
        try {
            Splitter.main(new String[0]);
        } finally {
            System.setIn(oldIn);
        }

        assertEquals(String.format("from stdin%n"), read("in.txt"));
    }

    @Test
    public void quotedNamesAndTextBeforeFirstMarker() throws IOException {
        Splitter.splitInputStream(stream("dropped\n<!-- Filename: \"" + DIR + "q.txt\" -->\nQ\n"));

        assertEquals(String.format("Q%n"), read("q.txt"));
        // Only q.txt may exist, showing that the text before the first marker was dropped rather
        // than written anywhere.
        assertEquals(1, new File(DIR).list().length);
    }

    @Test
    public void nameOutsideCurrentFolderIsRefused() throws IOException {
        // The relative path leaves the working folder; it is deleted first so the exists check
        // below reflects only this run.
        File outside = new File("../split-test-outside.txt");
        Files.deleteIfExists(outside.toPath());
        try {
            Splitter.splitInputStream(stream("<!-- Filename: " + outside + " -->\nX\n"));
            fail("IOException expected");
        } catch (IOException expected) {
            assertFalse(outside.exists());
        }
    }
}
