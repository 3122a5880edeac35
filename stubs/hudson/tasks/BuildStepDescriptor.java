/*
 * Plain stand-in for Jenkins' hudson.tasks.BuildStepDescriptor: describes a build step to Jenkins.
 */
package hudson.tasks;

public abstract class BuildStepDescriptor<T> {

    public abstract String getDisplayName();
}
