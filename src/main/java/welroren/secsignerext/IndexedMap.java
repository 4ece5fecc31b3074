package welroren.secsignerext;

import java.util.HashMap;

/**
 * Values by long id.
 *
 * @param <T> the type of the values
 */
public class IndexedMap<T> extends HashMap<Long, T> {

  private static final long serialVersionUID = 1L;

  public T getById(Long id) {
    return get(id);
  }
}
