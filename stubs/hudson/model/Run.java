/*
 * Plain stand-in for Jenkins' hudson.model.Run: one build, with its workspace, number and parameters.
 */
package hudson.model;

import hudson.EnvVars;

import java.io.File;
import java.util.Map;

public class Run<JobT, RunT> {

    private final File workspace;

    private final int number;

    private final Map<String, String> parameters;

    public Run(File workspace, int number, Map<String, String> parameters) {
        this.workspace = workspace;
        this.number = number;
        this.parameters = parameters;
    }

    /**
     * What a build sees: the process environment, the build's parameters, WORKSPACE and BUILD_NUMBER.
     */
    public EnvVars getEnvironment(TaskListener listener) {
        EnvVars envVars = new EnvVars();
        envVars.putAll(System.getenv());
        envVars.putAll(parameters);
        envVars.put("WORKSPACE", workspace.getAbsolutePath());
        envVars.put("BUILD_NUMBER", String.valueOf(number));
        return envVars;
    }
}
