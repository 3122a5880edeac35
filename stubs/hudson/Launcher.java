/*
 * Plain stand-in for Jenkins' hudson.Launcher, handed to every build step.
 */
package hudson;

public class Launcher {
}
