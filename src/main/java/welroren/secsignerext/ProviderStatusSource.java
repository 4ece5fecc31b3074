package welroren.secsignerext;

/**
 * Tells the state of the provider behind a sign unit, e.g. a remote signature service.
 */
public interface ProviderStatusSource extends ProviderStatus {
}
