package welroren.secpki.api;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for a request of the PKI API (outside this project): its name, the customer's request
 * id, the organisation's short name and named text parameters. It comes as a Java-serialized
 * object or as SOAP: the first element of the Body is the request, named by its local name; its
 * child elements are customerRequestId, orgShortName and the parameters.
 */
public class SecPKIRequest implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String requestName;
  private final String customerRequestId;
  private final String orgShortName;
  private final Map<String, String> parameters;

  public SecPKIRequest(String requestName, String customerRequestId, String orgShortName,
      Map<String, String> parameters) {
    this.requestName = requestName;
    this.customerRequestId = customerRequestId;
    this.orgShortName = orgShortName;
    this.parameters = new HashMap<>(parameters);
  }

  /** The request of a SOAP envelope. */
  public static SecPKIRequest fromSoap(byte[] soap) throws ParseException {
    Element body;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      NodeList bodies = factory.newDocumentBuilder().parse(new ByteArrayInputStream(soap))
          .getElementsByTagNameNS("*", "Body");
      body = bodies.getLength() == 0 ? null : firstElement((Element) bodies.item(0));
    } catch (Exception e) {
      throw new ParseException("The SOAP request cannot be read: " + e.getMessage(), 0);
    }
    if (body == null) {
      throw new ParseException("The SOAP request has no request in its Body.", 0);
    }
    Map<String, String> values = new HashMap<>();
    for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        values.put(n.getLocalName(), n.getTextContent().trim());
      }
    }
    String customerRequestId = values.remove("customerRequestId");
    String orgShortName = values.remove("orgShortName");
    return new SecPKIRequest(body.getLocalName(), customerRequestId, orgShortName, values);
  }

  private static Element firstElement(Element parent) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        return (Element) n;
      }
    }
    return null;
  }

  public String getRequestName() {
    return requestName;
  }

  public String getCustomerRequestId() {
    return customerRequestId;
  }

  public String getOrgShortName() {
    return orgShortName;
  }

  public String getParameter(String name) {
    return parameters.get(name);
  }
}
