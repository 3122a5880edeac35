/*
 * Plain stand-in for Jenkins' part in one build of a job that has the Shift Left step: it registers the step's
 * descriptor, creates the step from its configuration, runs it and reports how the build finished.
 * Arguments: workspace, build number, enableShiftLeft, cloudServiceProvider, environment, then any build
 * parameters as NAME=value.
 */
package jenkins;

import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.tasks.BuildStepDescriptor;
import io.jenkins.plugins.shiftleft.ShiftLeftInlineBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BuildRunner {

    public static void main(String[] args) throws Exception {
        for ( Class<?> type : ShiftLeftInlineBuilder.class.getDeclaredClasses() ) {
            if ( type.isAnnotationPresent(Extension.class) ) {
                System.out.println(((BuildStepDescriptor<?>) type.getDeclaredConstructor().newInstance())
                        .getDisplayName());
            }
        }
        ShiftLeftInlineBuilder step = new ShiftLeftInlineBuilder(Boolean.parseBoolean(args[2]), args[3], args[4]);
        Map<String, String> parameters = new HashMap<>();
        for ( String parameter : Arrays.asList(args).subList(5, args.length) ) {
            parameters.put(parameter.substring(0, parameter.indexOf('=')),
                    parameter.substring(parameter.indexOf('=') + 1));
        }
        File workspace = new File(args[0]);
        TaskListener listener = () -> System.out;
        try {
            step.perform(new Run<>(Integer.parseInt(args[1]), parameters), new FilePath(workspace),
                    new Launcher(), listener);
        } catch ( Exception e ) {
            // Every exception is logged by its message only; Jenkins does that only for
            // AbortException and logs a stack trace otherwise.
            listener.error(e.getMessage());
            System.out.println("Finished: FAILURE");
            System.exit(1);
        }
        System.out.println("Finished: SUCCESS");
    }
}
