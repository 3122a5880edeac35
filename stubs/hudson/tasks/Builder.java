/*
 * Plain stand-in for Jenkins' hudson.tasks.Builder: a build step of a job.
 */
package hudson.tasks;

public abstract class Builder {
}
