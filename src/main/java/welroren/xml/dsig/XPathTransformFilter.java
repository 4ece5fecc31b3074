package welroren.xml.dsig;

/**
 * An XPath filter of an XML signature reference: the expression and the transform that applies it
 * (1 XPath Filter 2.0, 2 XPath).
 */
public class XPathTransformFilter {

  private int transformMethod;
  private String xPathExpression;

  public int getTransformMethod() {
    return transformMethod;
  }

  public void setTransformMethod(int transformMethod) {
    this.transformMethod = transformMethod;
  }

  public String getXPathExpression() {
    return xPathExpression;
  }

  public void setXPathExpression(String xPathExpression) {
    this.xPathExpression = xPathExpression;
  }
}
