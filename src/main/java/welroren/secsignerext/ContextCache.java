package welroren.secsignerext;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept for a session (or one mailer), e.g. the members of directory groups found.
 */
public class ContextCache<K, V> extends ConcurrentHashMap<K, V> {

  private static final long serialVersionUID = 1L;
}
