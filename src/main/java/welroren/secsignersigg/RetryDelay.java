package welroren.secsignersigg;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Model class for REST request retries
 */
public class RetryDelay
{
    /**
     * Set only by the constructor and never null afterwards.
     */
    private ServiceException cause;
    private StringBuilder content;

    /**
     * Returns new instance with set causing exception
     *
     * @param p_rCause causing exception - must not be null
     */
    public RetryDelay( @NotNull ServiceException p_rCause )
    {
        super();

        // Checked before anything is stored. A delay of zero or less is rejected, so
        // getDelaySeconds always returns a positive value.
        Objects.requireNonNull( p_rCause,
          "The causing exception must be set." );
        if ( !(p_rCause.getRetryDelaySeconds() > 0) )
        {
            throw new IllegalArgumentException(
              "There must be a delay longer than 0 seconds." );
        }

        cause = p_rCause;
    }

    /**
     * The status code of the causing exception
     * @return the status code of the exception
     */
    public int getStatusCode()
    {
        return cause.getStatusCode();
    }

    /**
     * Returns delay in seconds. Should only be called if there is one set
     *
     * @return delay in seconds
     */
    public int getDelaySeconds()
    {
        return cause.getRetryDelaySeconds();
    }

    /**
     * The content of the exception
     * @return the content of the exception
     */
    public StringBuilder getContent()
    {
        // Null until setContent is called.
        return content;
    }

    /**
     * Sets content for result
     *
     * @param p_rContent the content for result - must not be null
     */
    public void setContent( @NotNull StringBuilder p_rContent )
    {
        content = p_rContent;
    }

    /**
     * The causing exception
     * @return the causing exception
     */
    public ServiceException getCause()
    {
        return cause;
    }
}
