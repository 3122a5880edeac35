/*
 * Plain stand-in for Jenkins' hudson.model.TaskListener: the log of a build.
 */
package hudson.model;

import java.io.PrintStream;

public interface TaskListener {

    PrintStream getLogger();

    /**
     * Returns nothing here; Jenkins' error also returns a PrintWriter.
     */
    default void error(String message) {
        getLogger().println("ERROR: " + message);
    }
}
