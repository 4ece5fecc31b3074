package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;

import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import welroren.secsignersigg.Digester;
import welroren.secsignersigg.EncodedCertificate2;
import welroren.secsignersigg.XmlTransforms;
import welroren.xml.dsig.XPathTransformFilter;

/**
 * An XML signature (XMLDSig with XAdES signed properties) built in steps: the Signature element
 * with its SignedInfo, an empty SignatureValue and the signing time as signed property; then the
 * references, whose digests are taken when they are added (so the element must stand in the
 * document by then); then the hash of the canonical SignedInfo to sign; then the signature value
 * and the signer's certificate. The XPath filters of a reference run through the XMLDSig
 * transforms {@link Filter2Transform} and {@link XPathTransform}; canonicalization is the JDK's
 * (inclusive C14N 1.0).
 */
public class XmlSignature {

  public static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
  private static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
  private static final String FILTER2_NS = "http://www.w3.org/2002/06/xmldsig-filter2";
  private static final Map<String, String> DIGEST_METHODS = Map.of("SHA-256", "http://www.w3.org/2001/04/xmlenc#sha256",
      "SHA-384", "http://www.w3.org/2001/04/xmldsig-more#sha384", "SHA-512", "http://www.w3.org/2001/04/xmlenc#sha512");

  private final String prefix;
  private final String signatureId;
  private final Digester digester;
  private final boolean signedPropertiesReference;
  private final Element signature;
  private final Element signedInfo;
  private final Element signatureValue;
  private final Element signedProperties;
  private final Map<String, Queue<String>> namespaceMapping = new LinkedHashMap<>();
  private boolean propertiesReferenced;

  /**
   * @param prefix the prefix of the signature's namespace (null: "ds"; empty: none)
   * @param signatureId the Id of the Signature element (null: one from the referenceId)
   * @param keyType "rsa" or "ecdsa", the key the signature is made with
   * @param namespaceMapping the prefixes and namespaces of an earlier build of the same signature
   *          (null for the defaults), which are used again
   * @param xades true for the XAdES signed properties (the signing time)
   * @param legacyXades true for the namespace of ETSI TS 101 903 v1.3.2, the one written either way
   * @param signedPropertiesReference true to reference the signed properties in the SignedInfo
   */
  public XmlSignature(String prefix, String signatureId, String referenceId, Digester digester, boolean xades,
      String keyType, Date signingTime, Map<String, Queue<String>> namespaceMapping, boolean legacyXades,
      boolean signedPropertiesReference) {
    this.prefix = prefix == null ? "ds" : prefix;
    this.signatureId = signatureId == null ? "sig-" + referenceId : signatureId;
    this.digester = digester;
    this.signedPropertiesReference = signedPropertiesReference && xades;
    if (namespaceMapping != null) {
      this.namespaceMapping.putAll(namespaceMapping);
    } else {
      this.namespaceMapping.put(this.prefix, new ArrayDeque<>(List.of(DSIG_NS)));
      this.namespaceMapping.put("xades", new ArrayDeque<>(List.of(XADES_NS)));
    }
    Document document = XmlNode.newDocument();
    signature = dsig(document, "Signature");
    signature.setAttributeNS("http://www.w3.org/2000/xmlns/", this.prefix.isEmpty() ? "xmlns" : "xmlns:" + this.prefix, DSIG_NS);
    signature.setAttribute("Id", this.signatureId);
    signedInfo = append(signature, dsig(document, "SignedInfo"));
    append(signedInfo, dsig(document, "CanonicalizationMethod")).setAttribute("Algorithm", CanonicalizationMethod.INCLUSIVE);
    append(signedInfo, dsig(document, "SignatureMethod")).setAttribute("Algorithm",
        "http://www.w3.org/2001/04/xmldsig-more#" + ("rsa".equals(keyType) ? "rsa-" : "ecdsa-")
            + digester.getAlgorithm().replace("-", "").toLowerCase());
    signatureValue = append(signature, dsig(document, "SignatureValue"));
    signatureValue.setAttribute("Id", this.signatureId + "-value");
    String xadesNs = this.namespaceMapping.get("xades").peek();
    Element properties = document.createElementNS(xadesNs, "xades:QualifyingProperties");
    properties.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", xadesNs);
    properties.setAttribute("Target", "#" + this.signatureId);
    signedProperties = append(properties, document.createElementNS(xadesNs, "xades:SignedProperties"));
    signedProperties.setAttribute("Id", this.signatureId + "-signedprops");
    SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    iso.setTimeZone(TimeZone.getTimeZone("UTC"));
    Element signed = append(signedProperties, document.createElementNS(xadesNs, "xades:SignedSignatureProperties"));
    append(signed, document.createElementNS(xadesNs, "xades:SigningTime")).setTextContent(iso.format(signingTime));
    if (xades) {
      append(append(signature, dsig(document, "Object")), properties);
    }
  }

  /** An id of the prefix and time, e.g. "ref-id-1700000000000". */
  public static String createReferenceId(String prefix, Date time) {
    return prefix + "-" + time.getTime();
  }

  public XmlElement getSignatureElement() {
    return new XmlElement(signature);
  }

  public String getSignatureId() {
    return signatureId;
  }

  /** The prefixes and namespaces the signature uses, to build it again the same. */
  public Map<String, Queue<String>> getNamespaceMapping() {
    return namespaceMapping;
  }

  /** The JDK name of the digest algorithm. */
  public String getDigestAlgorithm() {
    return digester.getAlgorithm();
  }

  /**
   * Adds a reference to the document ("" the whole document, "#id" the element of that Id), with
   * the enveloped-signature transform and the XPath filters (method 1 XPath Filter 2.0 intersect,
   * 2 XPath), and takes its digest.
   *
   * @param type the reference's Type, none when empty
   */
  public void addReference(String uri, String referenceId, String type, Digester referenceDigester,
      XmlTransforms.XmlTransformType transformType, XPathTransformFilter[] filters) throws ParseException {
    Document document = signature.getOwnerDocument();
    Element reference = reference(uri, referenceId, type);
    Element transforms = append(reference, dsig(document, "Transforms"));
    append(transforms, dsig(document, "Transform")).setAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#enveloped-signature");
    Node root = uri.isEmpty() ? document : findById(document.getDocumentElement(), uri.substring(1));
    NodeSet nodes = new NodeSet();
    for (XmlNode node : new XmlNode(root).getNodeSet()) {
      if (!(node.node instanceof Comment) && !isInSignature(node.node)) {
        nodes.add(node);
      }
    }
    TransformInput input = new TransformInput(root);
    TransformContext context = new TransformContext();
    context.setInput(input);
    for (XPathTransformFilter filter : filters) {
      Transform transform = filter.getTransformMethod() == 1
          ? new Filter2Transform(new XPathFilterStep[] {new XPathFilterStep("intersect", filter.getXPathExpression(), null)}, prefix)
          : new XPathTransform(filter.getXPathExpression(), prefix);
      nodes = transform.transform(input, nodes, context);
      transforms.appendChild(importElement(transform.toElement().node, document));
    }
    List<Node> domNodes = new ArrayList<>();
    nodes.forEach(n -> domNodes.add(n.node));
    digest(reference, referenceDigester, domNodes);
  }

  /**
   * The hash of the canonical SignedInfo, the signed properties referenced first if asked and not
   * yet done.
   *
   * @param withSignedProperties true to add the signed properties' reference now
   */
  public byte[] getHashToSign(boolean withSignedProperties) {
    if (withSignedProperties && signedPropertiesReference && !propertiesReferenced) {
      propertiesReferenced = true;
      digest(reference("#" + signedProperties.getAttribute("Id"), null, "http://uri.etsi.org/01903#SignedProperties"),
          digester, new XmlNode(signedProperties).getNodeSet());
    }
    digester.reset();
    digester.update(canonicalize(new XmlNode(signedInfo).getNodeSet()));
    return digester.digest();
  }

  /** Sets the signature value and the signer's certificate (KeyInfo); the last argument is not used. */
  public void setSignatureValue(byte[] value, EncodedCertificate2 certificate, Object unused) throws CertificateEncodingException {
    signatureValue.setTextContent(Base64.getEncoder().encodeToString(value));
    Element keyInfo = dsig(signature.getOwnerDocument(), "KeyInfo");
    signature.insertBefore(keyInfo, signatureValue.getNextSibling());
    append(append(keyInfo, dsig(signature.getOwnerDocument(), "X509Data")), dsig(signature.getOwnerDocument(), "X509Certificate"))
        .setTextContent(Base64.getEncoder().encodeToString(certificate.getEncoded()));
  }

  private Element reference(String uri, String referenceId, String type) {
    Element reference = dsig(signature.getOwnerDocument(), "Reference");
    signedInfo.appendChild(reference);
    if (referenceId != null) {
      reference.setAttribute("Id", referenceId);
    }
    if (type != null && !type.isEmpty()) {
      reference.setAttribute("Type", type);
    }
    reference.setAttribute("URI", uri);
    return reference;
  }

  /** Adds DigestMethod and DigestValue of the canonical nodes to the reference. */
  private void digest(Element reference, Digester referenceDigester, Iterable<?> nodes) {
    Document document = signature.getOwnerDocument();
    append(reference, dsig(document, "DigestMethod")).setAttribute("Algorithm",
        DIGEST_METHODS.get(referenceDigester.getAlgorithm()));
    referenceDigester.reset();
    referenceDigester.update(canonicalize(nodes));
    append(reference, dsig(document, "DigestValue")).setTextContent(Base64.getEncoder().encodeToString(referenceDigester.digest()));
  }

  /** The inclusive C14N 1.0 of the nodes (DOM nodes or XmlNodes). */
  private static byte[] canonicalize(Iterable<?> nodes) {
    List<Node> domNodes = new ArrayList<>();
    nodes.forEach(n -> domNodes.add(n instanceof XmlNode ? ((XmlNode) n).node : (Node) n));
    try {
      TransformService c14n = TransformService.getInstance(CanonicalizationMethod.INCLUSIVE, "DOM");
      c14n.init(null);
      NodeSetData<Node> data = domNodes::iterator;
      return ((OctetStreamData) c14n.transform(data, null)).getOctetStream().readAllBytes();
    } catch (Exception e) {
      throw new IllegalStateException("Cannot canonicalize: " + e.getMessage(), e);
    }
  }

  private boolean isInSignature(Node node) {
    for (Node n = node; n != null; n = n instanceof org.w3c.dom.Attr ? ((org.w3c.dom.Attr) n).getOwnerElement() : n.getParentNode()) {
      if (n == signature) {
        return true;
      }
    }
    return false;
  }

  private static Element findById(Element element, String id) {
    if (id.equals(element.getAttribute("Id"))) {
      return element;
    }
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      Element found = child instanceof Element ? findById((Element) child, id) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** The element built by name (a transform's) again in the document, with the namespaces of its prefixes. */
  private Node importElement(Node node, Document document) {
    if (!(node instanceof Element)) {
      return document.importNode(node, false);
    }
    String name = node.getNodeName();
    String nodePrefix = name.indexOf(':') < 0 ? "" : name.substring(0, name.indexOf(':'));
    Element copy = document.createElementNS(nodePrefix.equals(prefix) ? DSIG_NS : FILTER2_NS, name);
    if (!nodePrefix.equals(prefix)) {
      copy.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + nodePrefix, FILTER2_NS);
    }
    for (int i = 0; i < node.getAttributes().getLength(); i++) {
      Node attribute = node.getAttributes().item(i);
      if (!attribute.getNodeName().startsWith("xmlns")) {
        copy.setAttribute(attribute.getNodeName(), attribute.getNodeValue());
      }
    }
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      copy.appendChild(importElement(child, document));
    }
    return copy;
  }

  private Element dsig(Document document, String name) {
    return document.createElementNS(DSIG_NS, prefix.isEmpty() ? name : prefix + ":" + name);
  }

  private static Element append(Element parent, Element child) {
    parent.appendChild(child);
    return child;
  }

  // The signing unit's calls (SignUnit): the signature value with a certificate, attribute
  // certificates as certified roles, and a signature read from a document and verified.

  /** Sets the signature value and the signer's certificate (KeyInfo); the last argument is not used. */
  public void prepare(byte[] value, CertificateHolder certificate, Object unused) throws ParseException {
    try {
      setSignatureValue(value, new EncodedCertificate2(certificate.getEncoded()), unused);
    } catch (CertificateEncodingException e) {
      throw new ParseException("Cannot encode the certificate: " + e.getMessage(), 0);
    }
  }

  /** Adds the attribute certificates (null entries left out) as certified roles of the signer (signed properties). */
  public void addObjects(byte[][] attributeCertificates, boolean enveloped) {
    Document document = signedProperties.getOwnerDocument();
    String xadesNs = signedProperties.getNamespaceURI();
    Element roles = null;
    for (byte[] certificate : attributeCertificates) {
      if (certificate != null) {
        if (roles == null) {
          Element role = append((Element) signedProperties.getFirstChild(), document.createElementNS(xadesNs, "xades:SignerRole"));
          roles = append(role, document.createElementNS(xadesNs, "xades:CertifiedRoles"));
        }
        append(roles, document.createElementNS(xadesNs, "xades:CertifiedRole")).setTextContent(Base64.getEncoder().encodeToString(certificate));
      }
    }
  }

  /** The first signature in the document. */
  public XmlSignature(XmlElement document) throws ParseException {
    this(document.node.getOwnerDocument().getElementsByTagNameNS(DSIG_NS, "Signature").item(0));
  }

  /** The signature the XPath selects in the document. */
  public XmlSignature(XmlElement document, String xpath) throws ParseException {
    this(null == XPathCompiler.select(document, xpath) ? null : XPathCompiler.select(document, xpath).node);
  }

  private XmlSignature(Node signature) throws ParseException {
    if (!(signature instanceof Element)) {
      throw new ParseException("The document has no signature there", 0);
    }
    this.signature = (Element) signature;
    prefix = signature.getPrefix() == null ? "" : signature.getPrefix();
    signatureId = this.signature.getAttribute("Id");
    digester = null;
    signedPropertiesReference = false;
    signedInfo = (Element) this.signature.getElementsByTagNameNS(DSIG_NS, "SignedInfo").item(0);
    signatureValue = (Element) this.signature.getElementsByTagNameNS(DSIG_NS, "SignatureValue").item(0);
    signedProperties = null;
  }

  /**
   * Verifies the signature with the key of its certificate (KeyInfo): the digests of its references
   * and its signature value.
   *
   * @param checkValidity also checks that the certificate is valid now
   * @param log receives the reason of a failure
   */
  public boolean verify(Object unused, boolean checkValidity, List<Object> log) {
    try {
      String encoded = signature.getElementsByTagNameNS(DSIG_NS, "X509Certificate").item(0).getTextContent();
      X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(encoded)));
      DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signature);
      org.w3c.dom.NodeList all = signature.getOwnerDocument().getElementsByTagName("*");
      for (int i = 0; i < all.getLength(); i++) {
        if (((Element) all.item(i)).hasAttribute("Id")) {
          context.setIdAttributeNS((Element) all.item(i), null, "Id");
        }
      }
      if (!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context)) {
        log.add("The XML signature is not valid");
        return false;
      }
      if (checkValidity) {
        certificate.checkValidity();
      }
      return true;
    } catch (Exception e) {
      log.add("The XML signature cannot be verified: " + e.getMessage());
      return false;
    }
  }

  /** Done with the signature: the JDK's DOM holds nothing to free but memory. */
  public void release() {
  }
}
