package io.jenkins.plugins.shiftleft;

/**
 * Exception thrown when there is an issue in Shift Left Integration.
 */
public class ShiftLeftInlineException extends RuntimeException {

    private static final long serialVersionUID = 5749530965889219670L;

    /**
     * This exception is unchecked, so when it is thrown from perform it ends the build step.
     */
    public ShiftLeftInlineException(String message) {
        super(message);
    }

    public ShiftLeftInlineException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Reuses the cause's message, which may be null.
     */
    public ShiftLeftInlineException(Throwable cause) {
        this(cause.getMessage(), cause);
    }
}
