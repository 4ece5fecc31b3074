package welroren.secsignerext;

/**
 * Creates the digest of a hash algorithm by its name ("SHA-256", "SHA256", ...), for signatures
 * with the key algorithm the name may end in ("SHA256withECDSA"; without one RSA).
 */
public final class HashAlgorithmFactory {

  private HashAlgorithmFactory() {
  }

  public static Digest create(String name) throws HashAlgorithmException {
    String[] parts = name.toUpperCase().split("WITH");
    String with = "with" + (parts.length > 1 ? parts[1] : "RSA");
    switch (parts[0].replace("-", "").replace("_", "")) {
    case "SHA1":
      return new HashFunction("SHA1" + with);
    case "SHA224":
      return new Sha224Hash("SHA224" + with);
    case "SHA256":
      return new Sha256Digest("SHA256" + with);
    case "SHA384":
      return new Sha384Digest("SHA384" + with);
    case "SHA512":
      return new Sha512Digest("SHA512" + with);
    case "SHA3256":
      return new Sha3_256Hash("SHA3-256" + with);
    case "SHA3384":
      return new Sha3_384Hash("SHA3-384" + with);
    case "SHA3512":
      return new Sha3_512Hash("SHA3-512" + with);
    case "RIPEMD160":
      return new RipeMd160Hash();
    default:
      throw new HashAlgorithmException("Unknown hash algorithm " + name);
    }
  }
}
