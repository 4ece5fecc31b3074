package welroren.secsignerext;

/**
 * Builds CSS text: font faces, rules of a selector with their properties, a short reset.
 */
public class CssBuilder {

  private final StringBuilder css = new StringBuilder();
  private boolean ruleOpen;

  public static CssBuilder create() {
    return new CssBuilder();
  }

  /** Adds rules that clear the browser's default margins and box sizing. */
  public CssBuilder reset() {
    closeRule();
    css.append("*,*::before,*::after{box-sizing:border-box;}body{margin:0;}\n");
    return this;
  }

  /**
   * Adds a font face of the family from the font file's URL (a font installed under the name is
   * used first); each of the variables (custom properties of :root) is set to the family.
   */
  public CssBuilder addFontFace(String src, String name, String style, String family, String... variables) {
    closeRule();
    css.append("@font-face{font-family:\"").append(family).append("\";src:local(\"").append(name)
        .append("\"),url(").append(src).append(");");
    if (style != null) {
      css.append("font-style:").append(style).append(';');
    }
    css.append("}\n");
    for (String variable : variables) {
      css.append(":root{").append(variable).append(":\"").append(family).append("\";}\n");
    }
    return this;
  }

  /** Starts the rule of the selector; the properties that follow go into it. */
  public CssBuilder selector(String selector) {
    closeRule();
    css.append(selector).append('{');
    ruleOpen = true;
    return this;
  }

  public CssBuilder prop(String name, String value) {
    css.append(name).append(':').append(value).append(';');
    return this;
  }

  public String build() {
    closeRule();
    return css.toString();
  }

  private void closeRule() {
    if (ruleOpen) {
      css.append("}\n");
      ruleOpen = false;
    }
  }
}
