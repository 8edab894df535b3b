/*
 * Static helpers for endpoint configuration folders: they read uploaded multipart files as UTF-8
 * text, delete a directory tree, test for an empty directory, recreate a directory and write a
 * text file into one. Failed deletions are printed to the error stream, not thrown, so
 * recreateDirectory goes on to mkdirs either way.
 */
package ai.ontopic.server.manager;

import com.google.common.base.Charsets;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.springframework.web.multipart.MultipartFile;

public class ConfigurationTools {

  private static String r2rmlFolder = "r2rml";
  private static String ontologyFolder = "ontology";
  private static String propertiesFolder = "properties";
  private static String lensesFolder = "lenses";
  private static String dbMetadataFolder = "dbMetadata";

  public static String readFileAsString(MultipartFile file) {
    if (file == null) {
      return null;
    }
    try (var inputStream = file.getInputStream()) {
      return IOUtils.toString(inputStream, Charsets.UTF_8);
    } catch (IOException e) {
      // Read failures become unchecked, so callers need no throws clause.
      throw new RuntimeException(String.format("Problem in extracting the file %s%s: ", file.getName(), e.getMessage()));
    }
  }

  public static void deleteRecursively(File file) {
    if (file == null || !file.exists()) {
      return;
    }

    File[] files = file.listFiles();
    // listFiles gives null for a plain file or on an I/O error, so a file argument goes straight
    // to deleting itself.
    if (files != null) {
      for (File child : files) {
        if (child.isDirectory()) {
          deleteRecursively(child);
        } else {
          if (!child.delete()) {
            System.err.println("Failed to delete file: " + child.getAbsolutePath());
          }
        }
      }
    }

    // Runs after the children are gone, since a non-empty directory cannot be deleted.
    if (!file.delete()) {
      System.err.println("Failed to delete directory: " + file.getAbsolutePath());
    }
  }

  public static boolean isEmptyDirectory(Path directory) {
    if (Files.isDirectory(directory)) {
      try (var files = Files.list(directory)) {
        return files.findFirst().isEmpty();
      } catch (IOException ignored) {
      }
    }
    // Also false for a missing path, a regular file, or a directory that could not be listed.
    return false;
  }

  public static void recreateDirectory(Path directory) {
    File file = directory.toFile();
    deleteRecursively(file);
    // mkdirs also creates missing parents; its result is not checked.
    file.mkdirs();
  }

  @SneakyThrows
  public static void writeFile(String data, Path dir, String fileName) {
    // FileWriter truncates an existing file and uses the platform default charset; SneakyThrows
    // lets an IOException escape unchecked.
    try (BufferedWriter bw = new BufferedWriter(new FileWriter(dir.resolve(fileName).toFile()))) {
      bw.write(data);
    }
  }
}
