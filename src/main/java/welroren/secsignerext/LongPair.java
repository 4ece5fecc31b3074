package welroren.secsignerext;

/**
 * Two values as one key, e.g. of a map keyed by step and portfolio id.
 */
public record LongPair<A, B>(A first, B second) {

  public static <A, B> LongPair<A, B> of(A first, B second) {
    return new LongPair<>(first, second);
  }
}
