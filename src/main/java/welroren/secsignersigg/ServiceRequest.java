package welroren.secsignersigg;

/**
 * Interface for the service request handler
 */
public interface ServiceRequest
{
}
