/*
 * Plain stand-in for Jenkins' hudson.FilePath: the workspace folder of a build.
 */
package hudson;

import java.io.File;

public class FilePath {

    private final File file;

    public FilePath(File file) {
        this.file = file;
    }
}
