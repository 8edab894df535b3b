/*
 * Static helpers for reading text files, unpacking zip bytes into a map of entry name to text,
 * creating or deleting directories and listing a directory's files or subdirectories. The three
 * line readers share one loop that joins lines with a single newline, so line endings are
 * normalised and no trailing newline is kept. Only readFile(Path) and exists(Path) are public; the
 * other helpers are private.
 */
package ai.ontopic.bi.reformulation.core;

import com.google.common.collect.ImmutableList;

import it.unibz.inf.ontop.utils.ImmutableCollectors;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public final class FileUtil {

    /**
     * Closing the BufferedReader also closes the caller's reader; empty input yields an empty
     * string, and "a\r\nb\n" yields "a\nb".
     */
    private static String readAll(Reader reader) throws IOException {
        var br = new BufferedReader(reader);
        var builder = new StringBuilder();
        String line = br.readLine();
        while (line != null) {
            builder.append(line);
            line = br.readLine();
            // The separator goes in only when another line follows, which drops the final newline.
            if (line != null) {
                builder.append("\n");
            }
        }
        br.close();
        return builder.toString();
    }

    private static String readFile(String path) throws IOException {
        // FileReader decodes with the platform default charset, so non-ASCII content depends on
        // the runtime setting.
        var reader = new BufferedReader(new FileReader(path));
        var builder = new StringBuilder();
        String line = reader.readLine();
        while (line != null) {
            builder.append(line);
            line = reader.readLine();
            if (line != null) {
                builder.append("\n");
            }
        }
        reader.close();
        return builder.toString();
    }

    /**
     * Same loop as the other readers, taking a Path and reading from its string form.
     */
    public static String readFile(Path path) throws IOException {
        var reader = new BufferedReader(new FileReader(path.toString()));
        var builder = new StringBuilder();
        String line = reader.readLine();
        while (line != null) {
            builder.append(line);
            line = reader.readLine();
            if (line != null) {
                builder.append("\n");
            }
        }
        reader.close();
        return builder.toString();
    }

    /**
     * Reads every entry fully in 1024-byte chunks and decodes it with the default charset.
     */
    private static Map<String, String> unzipEntries(byte[] bytes) throws IOException {
        var byteArrayInputStream = new ByteArrayInputStream(bytes);
        var zis = new ZipInputStream(byteArrayInputStream);
        ZipEntry entry;
        var map = new ConcurrentHashMap<String, String>();
        while ((entry = zis.getNextEntry()) != null) {
            var buffer = new byte[1024];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int len;
            while ((len = zis.read(buffer)) > 0) {
                output.write(buffer, 0, len);
            }
            // Everything up to the first slash is cut from the key, so "root/conf/a.txt" maps to
            // "conf/a.txt", while a name without a slash gives indexOf -1 and stays whole; a later
            // entry with the same stripped key replaces an earlier one.
            map.put(entry.getName().substring(entry.getName().indexOf("/") + 1), output.toString());
        }
        zis.closeEntry();
        return map;
    }

    private static void deleteDirectory(String path) throws IOException {
        var file = new File(path);
        FileUtils.deleteDirectory(file);
    }

    private static void deleteDirectory(File file) throws IOException {
        FileUtils.deleteDirectory(file);
    }

    /**
     * Recurses upward first so missing ancestors exist before this directory is created.
     */
    private static void ensureDirectory(File file) {
        var parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            ensureDirectory(parent);
        }
        if (file != null && !file.exists()) {
            file.mkdirs();
        }
    }

    private static void createFileWithParents(File file) throws IOException {
        // Parents are created first because createNewFile throws when they are absent.
        ensureDirectory(file.getParentFile());
        if (!file.exists()) {
            file.createNewFile();
        }
    }

    private static ImmutableList<String> listDirectories(File file) {
        return listEntries(file, true);
    }

    private static ImmutableList<String> listFiles(Path path) {
        return listEntries(path.toFile(), false);
    }

    private static ImmutableList<String> listFiles(File file) {
        return listEntries(file, false);
    }

    private static ImmutableList<String> listEntries(File file, boolean listDirectories) {
        // Keeps entries whose directory flag matches the argument and returns only their names, in
        // the order the file system lists them.
        return Arrays.stream(file.listFiles(pathname -> {
            if (pathname.isDirectory() == listDirectories) {
                return true;
            }
            return false;
        }))
                .map(it -> it.getName())
                .collect(ImmutableCollectors.toList());
    }

    public static boolean exists(Path path) {
        return path.toFile().exists();
    }

    private static boolean exists(File file) {
        return file.exists();
    }
}
