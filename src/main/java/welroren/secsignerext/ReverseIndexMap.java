package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

/**
 * This is an indexed map that can do the reverse: Find the long id of an item.
 *
 * @param <T> any data type that can be added to identity key map
 */
public class ReverseIndexMap<T> extends IndexedMap<T> {

	/** maps each value to the id it was put with */
	private final Map<T, Long> reverseIndex = new HashMap<> ();

	/**
	 * Tries to get id from value as from the map.
	 *
	 * @param value value that was part of this instance
	 * @return id or null if value is not found in this collection
	 */
	public Long getKey  (final T value) {

		return reverseIndex.get (value);
	}

	/**
	 * Tries to get value from id as from the map.
	 *
	 * @param id the id of the value
	 * @return the value stored for the id
	 */
	public T getValue (final Long id) {

		return getById (id);
	}

	@Override
	public T put (final Long key, final T value) {
		final T previous = super.put (key, value);
		if (previous != null && key.equals (reverseIndex.get (previous))) {
			reverseIndex.remove (previous);
		}
		reverseIndex.put (value, key);

		return previous;
	}

	@Override
	public void clear () {

		super.clear ();

		reverseIndex.clear ();
	}
}
