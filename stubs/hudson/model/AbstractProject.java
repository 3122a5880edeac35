/*
 * Plain stand-in for Jenkins' hudson.model.AbstractProject: a project type that a build step may apply to.
 */
package hudson.model;

public abstract class AbstractProject {
}
