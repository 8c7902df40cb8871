package freemarker.ext.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Splitter utility for combined files/templates with markup shown below<br>
 * <code>&lt;!-- Filename: path/new-filename.txt --&gt;</code>
 */
public class Splitter {

    /**
     * Prevents the creating of the object
     */
    private Splitter() {

    }


    /**
     * Lines before the first marker are discarded. Each marker closes the current output and opens
     * a new file, which truncates it, so a name listed twice keeps only its last section. Input is
     * decoded with the platform default charset.
     */
    public static void splitInputStream(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        String line = reader.readLine();
        BufferedWriter writer = null;

        while (line != null) {
            String trimmedLine = line.trim();

            if (trimmedLine.startsWith("<!-- Filename: ") && trimmedLine.endsWith(" -->")) {
                // 15 and 4 are the lengths of "<!-- Filename: " and " -->"; for example "<!--
                // Filename: a/b.txt -->" yields "a/b.txt".
                String filename = trimmedLine.substring(15, trimmedLine.length() - 4).trim();

                // strip quotes if any
                if (filename.length() > 2 && filename.charAt(0) == '"' && filename.charAt(filename.length() - 1) == '"')
                    filename = filename.substring(1, filename.length() - 1);

                if (writer != null)
                    writer.close();

                writer = new BufferedWriter(new FileWriter(resolveOutputFile(filename)));
            } else {
                if (writer != null) {
                    writer.write(line);
                    // newLine writes the platform separator, so every copied line ends with it,
                    // including a last input line that had none.
                    writer.newLine();
                }
            }

            line = reader.readLine();
        }

        reader.close();

        if (writer != null)
            writer.close();
    }

    /**
     * Resolves an output file name against the current working directory and
     * makes sure the result stays inside that directory.
     */
    private static File resolveOutputFile(String filename) throws IOException {
        // Canonical forms resolve ".." and symbolic links before the check. Path.startsWith
        // compares whole name elements, so "/work2" does not count as inside "/work".
        File base = new File("").getCanonicalFile();
        File target = new File(base, filename).getCanonicalFile();

        if (!target.toPath().startsWith(base.toPath()))
            throw new IOException("Output file " + filename + " is outside of " + base);

        return target;
    }

    /**
     * The main method which should be used to execute the utility.<br>
     * If no parameters defined then {@link System#in} is used.
     *
     * @param args File names to be used as input.
     */
    public static void main(String[] args) throws IOException {
        if (args.length == 0)
            // read from standard input
            splitInputStream(System.in);
        else {
            // split each file listed
            for (String filename : args) {
                File file = new File(filename);

                // A missing input is reported and skipped, and the remaining arguments are still
                // processed.
                if (file.exists()) {
                    FileInputStream fs = new FileInputStream(file);
                    splitInputStream(fs);
                    fs.close();
                } else
                    System.err.println("Cannot find file " + filename + ", ignoring.");
            }
        }

    }
}
