/*
 * Holds one directive name and its sources in the order they were first added, dropping repeats,
 * and renders them as the name followed by space-separated sources.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

/**
 * One directive of a Content-Security-Policy header with its sources.
 */
public class CspDirective {

  private final String name;
  private final List<String> sources = new ArrayList<>();

  public CspDirective(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  void addSource(String source) {
    if (!sources.contains(source)) {
      sources.add(source);
    }
  }

  @Override
  public String toString() {
    // With no sources only the bare name is rendered; with "'self'" the result is "name 'self'".
    return sources.isEmpty() ? name : name + " " + String.join(" ", sources);
  }
}
