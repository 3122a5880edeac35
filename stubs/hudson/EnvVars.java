/*
 * Plain stand-in for Jenkins' hudson.EnvVars: the variables of a build.
 */
package hudson;

import java.util.TreeMap;

/**
 * Keys compare case-sensitively here; Jenkins' EnvVars compares them case-insensitively.
 */
public class EnvVars extends TreeMap<String, String> {
}
