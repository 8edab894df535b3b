package ai.ontopic.server.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Path;

public interface FileStorage
{
    void deleteGeneratedFile(String fileName);

    /**
     * The folder name is resolved against the storage's result directory.
     */
    void createResultDirectory(String folderName);

    // Returns the URI of a generated file.
    URI extractGeneratedFileURI(Path filePath);

    // Persists a stream under the given path.
    void persistStream(InputStream inputStream, Path path);

    // Streams a file to the given output stream.
    void streamFile(String filePathOrURL, OutputStream outputStream) throws IOException;

    /**
     * Reports whether files are kept on the local file system rather than a remote store.
     */
    boolean isLocal();
}
