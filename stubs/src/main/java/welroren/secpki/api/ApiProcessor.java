package welroren.secpki.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import welroren.secsignerext.WorkflowException;

/**
 * Stand-in for the PKI API's request processor (outside this project), for one request at a time.
 * It carries out one request, "queueRequests": the SecSign ID requests of the types in its
 * parameter "types" (comma-separated numbers) are queued for replication (table
 * SecSignReqQueueE) in the caller's transaction, and their queue IDs answered. Other requests are
 * answered with an error. A SOAP request gets a SOAP 1.2 answer, a serialized one a serialized
 * HashMap (requestName, customerRequestId, queueIds, errors).
 */
public class ApiProcessor {

  private SecPKIRequest request;
  private boolean soap;
  private final List<Long> queueIds = new ArrayList<>();
  private final List<String> errors = new ArrayList<>();

  public void startRequest(SecPKIRequest request, boolean soap) {
    this.request = request;
    this.soap = soap;
  }

  /** The certificate the request logs in with: none, this stand-in's requests carry no certificate. */
  public X509Certificate getLoginCertificate() {
    return null;
  }

  public boolean loginWithCertificate(String orgShortName, boolean logoutAfterError, Connection connection)
      throws WorkflowException {
    throw new WorkflowException("This stand-in has no certificate logins (organisation '" + orgShortName + "').");
  }

  /** Records an error for the answer. */
  public void recordError(String message) {
    errors.add(message);
  }

  /** Carries out the request on the connection. */
  public void finish(Connection connection) throws WorkflowException {
    String types = request.getParameter("types");
    if (!"queueRequests".equals(request.getRequestName()) || types == null) {
      recordError("Unknown request '" + request.getRequestName() + "' or no 'types'.");
      return;
    }
    try {
      for (String type : types.split(",")) {
        long id;
        try (PreparedStatement ps = connection.prepareStatement(
            "SELECT COALESCE(MAX(SecSignReqQueueEID), 0) + 1 FROM SecSignReqQueueE"); ResultSet rs = ps.executeQuery()) {
          rs.next();
          id = rs.getLong(1);
        }
        try (PreparedStatement ps = connection.prepareStatement(
            "INSERT INTO SecSignReqQueueE (SecSignReqQueueEID, Type, DateCreated) VALUES (?, ?, ?)")) {
          ps.setLong(1, id);
          ps.setInt(2, Integer.parseInt(type.trim()));
          ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
          ps.executeUpdate();
        }
        queueIds.add(id);
      }
    } catch (SQLException e) {
      throw new WorkflowException("Cannot queue the requests: " + e.getMessage(), e);
    }
  }

  /** The answer to the request. */
  public byte[] getResponse() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (!soap) {
      HashMap<String, Object> answer = new HashMap<>();
      answer.put("requestName", request.getRequestName());
      answer.put("customerRequestId", request.getCustomerRequestId());
      answer.put("queueIds", new ArrayList<>(queueIds));
      answer.put("errors", new ArrayList<>(errors));
      try (ObjectOutputStream objects = new ObjectOutputStream(out)) {
        objects.writeObject(answer);
      }
      return out.toByteArray();
    }
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      String ns = "http://www.w3.org/2003/05/soap-envelope";
      Element envelope = (Element) doc.appendChild(doc.createElementNS(ns, "soap:Envelope"));
      Element answer = (Element) envelope.appendChild(doc.createElementNS(ns, "soap:Body"))
          .appendChild(doc.createElement(request.getRequestName() + "Response"));
      answer.appendChild(doc.createElement("customerRequestId")).setTextContent(request.getCustomerRequestId());
      queueIds.forEach(id -> answer.appendChild(doc.createElement("queueId")).setTextContent(String.valueOf(id)));
      errors.forEach(e -> answer.appendChild(doc.createElement("error")).setTextContent(e));
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
      return out.toByteArray();
    } catch (Exception e) {
      throw new IOException("Cannot write the SOAP answer: " + e.getMessage(), e);
    }
  }
}
