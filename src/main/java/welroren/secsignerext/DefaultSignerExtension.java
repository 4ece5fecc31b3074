package welroren.secsignerext;

/**
 * Default Signer extension. By default no information needs to be added to a workflow step signer 
 * or a bulk signer. So all fields can be empty.
 */
public class DefaultSignerExtension 
  extends SignerExtension
{
}
