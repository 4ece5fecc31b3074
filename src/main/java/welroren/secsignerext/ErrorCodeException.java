package welroren.secsignerext;

/**
 * Carries a numeric code next to the message. Callers in this package use codes 10, 14 and 42.
 */
public class ErrorCodeException extends Exception {

    private static final long serialVersionUID = 20210429001L;

    private int errorCode;

    public ErrorCodeException (final String message, final int errorCode) {
        super (message);

        this.errorCode = errorCode;
    }

    /**
     * Create new exception.
     *
     * @param message the error message.
     * @param errorCode the error code.
     * @param cause the exception that caused this error.
     */
    public ErrorCodeException (final String message, final int errorCode, final Throwable cause) {

        // Delegates first because the cause-only constructor has no code, then sets the code.
        this(message, cause);

        this.errorCode = errorCode;

    }

    /**
     * Create new exception.
     *
     * @param message the error message.
     * @param cause the exception that caused this error.
     */
    public ErrorCodeException (final String message, final Throwable cause) {

        // Leaves the error code at 0.
        super(message, cause);

    }

    /**
     * Get error code.
     *
     * @return the error code.
     */
    public int getErrorCode () {

        return errorCode;
    }
}
