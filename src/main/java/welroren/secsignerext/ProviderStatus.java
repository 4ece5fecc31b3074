package welroren.secsignerext;

/**
 * The state of a signature provider.
 */
public interface ProviderStatus {

  boolean isReady();

  boolean isFailed();
}
