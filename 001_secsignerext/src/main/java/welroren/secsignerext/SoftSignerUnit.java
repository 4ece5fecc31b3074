package welroren.secsignerext;

/**
 * A signing key held in software in place of a card; the signer's dialogs refuse its PIN changes.
 * No driver here is one.
 */
public interface SoftSignerUnit {
}
