package welroren.secsignerext;

import java.util.Optional;

/**
 * A user's entry in a user directory (see {@link ExtUserSearchFactory}).
 */
public class ExtUserSearch {

  private final Long userId;

  public ExtUserSearch(Long userId) {
    this.userId = userId;
  }

  /** The user id the entry names; empty when it names none. */
  public Optional<Long> getUserId() {
    return Optional.ofNullable(userId);
  }
}
