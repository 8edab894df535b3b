/*
 * Keeps materialization results on the local file system: result folders are created under one
 * root directory, and files are streamed by path and addressed by file URIs. Persisting a stream
 * always throws for this storage.
 */
package ai.ontopic.server.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Path;

public class LocalFileStorage implements FileStorage
{

    private final String resultDirectory;

    public LocalFileStorage(String resultDirectory){
        this.resultDirectory = resultDirectory;

    }

    @Override
    public void deleteGeneratedFile(String fileName) {
        // The boolean result is ignored, so a missing file is silently skipped; the name is used
        // as given, not resolved against resultDirectory.
        new File(fileName).delete();
    }

    @Override
    public void createResultDirectory(String folderName) {
        // mkdirs also creates missing parents and does nothing for an existing directory; its
        // result is ignored.
        Path.of(resultDirectory, folderName).toFile().mkdirs();
    }

    @Override
    public URI extractGeneratedFileURI(Path filePath) {
        return filePath.toUri();
    }

    @Override
    public void persistStream(InputStream inputStream, Path path){
        throw new UnsupportedOperationException("Persisting a stream for local storage doesn't make sense");
    }

    @Override
    public void streamFile(String filePathOrURL, OutputStream outputStream) throws IOException {
        // try-with-resources closes the file but leaves the output stream open for the caller.
        try(var inputStream = new FileInputStream(filePathOrURL)){
            inputStream.transferTo(outputStream);
        }
    }

    @Override
    public boolean isLocal() {
        return true;
    }
}
