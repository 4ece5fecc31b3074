package welroren.remotesig;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Base of the stand-ins for the remote signature providers' services (sign-me, Swisscom, the
 * DocuSign signature appliance), servers outside this project: an HTTP server on this machine
 * (127.0.0.1, a free port or the one given to main) that answers JSON requests, with a CA of its
 * own and an RSA key that the CA certifies. It signs the hashes it gets with that key as CMS
 * signatures without signed attributes, so that the signature value is the signature of the hash
 * itself.
 */
public abstract class ProviderService {

  protected static final SecureRandom random = new SecureRandom();
  /** The port the next stand-in listens on; 0: a free one. */
  private static int port;

  private final HttpServer server;
  private final String name;
  private final KeyPair caKeys;
  protected final X509Certificate caCertificate;
  private final KeyPair keys;
  protected final X509Certificate certificate;

  protected ProviderService(String name) throws Exception {
    this.name = name;
    caKeys = generate("RSA", 2048);
    caCertificate = issue(caKeys.getPublic(), name + " CA");
    keys = generate("RSA", 2048);
    certificate = issue(keys.getPublic(), name + " Signer");
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /**
   * Starts the stand-in of the class on the port, printing its URL: {@code <SignMeService | SwisscomService |
   * DocusignApplianceService> <port> [<user name> <password> of an appliance account]}.
   */
  public static void main(String[] args) throws Exception {
    port = Integer.parseInt(args[1]);
    ProviderService service = (ProviderService) Class.forName("welroren.remotesig." + args[0]).getConstructor().newInstance();
    if (args.length > 3) {
      ((DocusignApplianceService) service).addUser(args[2], args[3]);
    }
    System.out.println(service.getUrl());
  }

  /** The URL of the service, which the provider rows name. */
  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /**
   * The answer to the request: a JSON object, a page (a String), or where the user is sent on to
   * (a URI).
   *
   * @param path the path's segments
   * @param body the JSON body; empty for none
   */
  protected abstract Object answer(String method, String[] path, Map<String, String> query, JSONObject body)
      throws Exception;

  /** A request the service refuses with the status. */
  protected static class Refusal extends Exception {

    private static final long serialVersionUID = 1L;

    final int status;

    protected Refusal(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    String type = "application/json";
    byte[] out;
    try {
      String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Map<String, String> query = new HashMap<>();
      String rawQuery = exchange.getRequestURI().getRawQuery();
      for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
        String[] nameValue = pair.split("=", 2);
        query.put(nameValue[0], nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
      }
      String[] path = Arrays.stream(exchange.getRequestURI().getPath().split("/")).filter(s -> !s.isEmpty())
          .toArray(String[]::new);
      Object answer;
      synchronized (this) {
        answer = answer(exchange.getRequestMethod(), path, query, text.startsWith("{") ? new JSONObject(text) : new JSONObject());
      }
      if (answer instanceof URI) {
        exchange.getResponseHeaders().add("Location", answer.toString());
        status = 302;
        out = new byte[0];
      } else {
        type = answer instanceof String ? "text/html" : type;
        out = answer.toString().getBytes(StandardCharsets.UTF_8);
      }
    } catch (Refusal e) {
      status = e.status;
      out = new JSONObject().put("error", e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
    } catch (Exception e) {
      status = 500;
      out = new JSONObject().put("error", e.toString()).toString().getBytes(StandardCharsets.UTF_8);
    }
    exchange.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
    exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
    try (OutputStream body = exchange.getResponseBody()) {
      body.write(out);
    }
  }

  protected static KeyPair generate(String algorithm, int size) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
    generator.initialize(size);
    return generator.generateKeyPair();
  }

  /** A certificate of the key for the common name, issued by the service's CA (the CA's own one included). */
  protected X509Certificate issue(PublicKey key, String commonName) throws Exception {
    return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=" + name + " CA"),
        new BigInteger(64, random), new Date(System.currentTimeMillis() - 3600000L), new Date(System.currentTimeMillis()
            + 365L * 86400000L), new X500Name("CN=" + commonName), key)
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
  }

  /** The CMS signature (SignedData without content) of the hash, made with the algorithm ("SHA-256"). */
  protected byte[] sign(byte[] hash, String algorithm) throws Exception {
    AlgorithmIdentifier digestAlgorithm = new DefaultDigestAlgorithmIdentifierFinder().find(algorithm);
    Signature rsa = Signature.getInstance("NONEwithRSA");
    rsa.initSign(keys.getPrivate());
    rsa.update(new DigestInfo(new AlgorithmIdentifier(digestAlgorithm.getAlgorithm(), DERNull.INSTANCE), hash)
        .getEncoded(ASN1Encoding.DER));
    X509CertificateHolder holder = new JcaX509CertificateHolder(certificate);
    SignerInfo signer = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(holder.getIssuer(),
        holder.getSerialNumber())), digestAlgorithm, (ASN1Set) null, new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,
        DERNull.INSTANCE), new DEROctetString(rsa.sign()), (ASN1Set) null);
    SignedData signedData = new SignedData(new DERSet(digestAlgorithm), new ContentInfo(CMSObjectIdentifiers.data, null),
        new DERSet(new ASN1Encodable[] {holder.toASN1Structure(), new JcaX509CertificateHolder(caCertificate).toASN1Structure()}),
        (ASN1Set) null, new DERSet(signer));
    return new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DER);
  }

  protected static byte[] decode(String base64) {
    return Base64.getDecoder().decode(base64);
  }

  protected static String encode(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }
}
