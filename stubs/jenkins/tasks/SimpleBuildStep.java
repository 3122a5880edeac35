/*
 * Plain stand-in for Jenkins' jenkins.tasks.SimpleBuildStep: a build step that Jenkins runs in a build.
 */
package jenkins.tasks;

import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;

import java.io.IOException;

public interface SimpleBuildStep {

    void perform(Run<?, ?> run, FilePath workspace, Launcher launcher, TaskListener listener)
            throws InterruptedException, IOException;
}
