package welroren.secsignerext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the directives of a Content-Security-Policy. A directive added without sources allows
 * 'self'; later calls add sources to the same directive.
 */
public class CspBuilder {

  private final Map<String, CspDirective> directives = new LinkedHashMap<>();

  public CspBuilder add(String directive, String... sources) {
    CspDirective csp = directives.computeIfAbsent(directive, CspDirective::new);
    if (sources.length == 0) {
      csp.addSource("'self'");
    }
    for (String source : sources) {
      csp.addSource(source);
    }
    return this;
  }

  public List<CspDirective> build() {
    return new ArrayList<>(directives.values());
  }
}
