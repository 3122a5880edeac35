/*
 * Plain stand-in for Jenkins' hudson.FilePath: the workspace folder of a build.
 */
package hudson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class FilePath {

    private final File file;

    public FilePath(File file) {
        this.file = file;
    }

    /**
     * Nests even an absolute path here; Jenkins' child keeps it absolute.
     */
    public FilePath child(String relOrAbsolute) {
        return new FilePath(new File(file, relOrAbsolute));
    }

    public String getRemote() {
        return file.getPath();
    }

    public String getName() {
        return file.getName();
    }

    public InputStream read() throws IOException, InterruptedException {
        return Files.newInputStream(file.toPath());
    }
}
