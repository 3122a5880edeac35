/*
 * Plain stand-in for Jenkins' hudson.Extension: marks a class that Jenkins creates and registers.
 */
package hudson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Extension {
}
