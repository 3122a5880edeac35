/*
 * Plain stand-in for Jenkins' hudson.model.Run: one build, with its number and parameters.
 */
package hudson.model;

import hudson.EnvVars;

import java.util.Map;

public class Run<JobT, RunT> {

    private final int number;

    private final Map<String, String> parameters;

    public Run(int number, Map<String, String> parameters) {
        this.number = number;
        this.parameters = parameters;
    }

    /**
     * What a build sees: the process environment, the build's parameters and BUILD_NUMBER.
     */
    public EnvVars getEnvironment(TaskListener listener) {
        // Ignores the listener and throws nothing, unlike Jenkins, which declares IOException and
        // InterruptedException.
        EnvVars envVars = new EnvVars();
        envVars.putAll(System.getenv());
        envVars.putAll(parameters);
        envVars.put("BUILD_NUMBER", String.valueOf(number));
        return envVars;
    }
}
