package welroren.secsignerext;

/**
 * Marks a REST resource that only answers reads; its update and delete refuse.
 */
public interface ReadOnlyRequest {
}
