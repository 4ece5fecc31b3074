/*
 * Wraps an outer signed-data content object whose inner structure, held in the signedData field,
 * receives almost every read, add, sign and verify call. Each constructor ends with
 * initSignedData, which checks the outer content type and sets signedData; no delegating method
 * works before that. Signing takes two steps: createSignerInfo or createSignerInfoFull builds a
 * SignerInfoBlock with its authenticated attributes and stores the digest to sign, the caller
 * produces the signature, and addEntry encodes it and attaches the block. buildHashIndex and
 * validateHashIndex compute and check ATSHashIndexV3 values by hashing unsigned attribute values,
 * revocation items and certificates, matching hashes by byte content. Static helpers gather
 * extension strings from a certificate and its co-signatures.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * an implementation of {@link AtsSignedDataApi}
 */
public class SignedDataAts extends SignedData implements AtsSignedDataApi {
    /**
     * Inner signed-data structure used by the delegating methods; it stays null until
     * initSignedData casts the parsed content to it, so each constructor must end with that call.
     */
    protected DigestUtil signedData;




    //---------------------------------------------------------------------------------------------
    //----------------------------------- Constructor Section -------------------------------------
    //---------------------------------------------------------------------------------------------
    //region Constructor Section

    /**
     * [Constructor]
     *
     * @param rawContent raw content of the signed data
     * @param params     content type of the encapsulated content, data if null
     * @throws ParseException
     */

    public SignedDataAts(byte[] rawContent, CryptoParams params) throws ParseException {
        // The outer object starts with the signed-data content type and no content; the inner
        // structure is built below and appended to contents.
        super(CryptoParams.of(CryptoParams.SIGNED_DATA), null);
        // A null params means the encapsulated content is plain data.
        if (null == params) {
            params = CryptoParams.of(CryptoParams.DATA);
        }
        // A null rawContent builds the content info with no octet string; createSignerInfoFull
        // accepts a caller-supplied data hash only when getSignedDataBytes returns null.
        SignedData content = new SignedData(params,
                rawContent != null
                        ? new Asn1OctetString(rawContent)
                        : null);
        // Starts empty; createSignerInfoFull adds each new digest algorithm to this set when a
        // signer is created.
        AlgorithmIdentifierSet digestAlgs = new AlgorithmIdentifierSet();
        DigestUtil signedContent = new DigestUtil(digestAlgs, content);
        Asn1TaggedObject wrapper = new Asn1TaggedObject(signedContent, 0, false);

        // The wrapper must be in contents before initSignedData runs, because that call reads the
        // content back to set signedData.
        contents.add(wrapper);
        initSignedData();
    }


    /**
     * [Constructor]
     *
     * @param stream a readable input stream to parse the signed data from
     * @throws IOException
     * @throws ParseException
     */

    public SignedDataAts(InputStream stream) throws IOException, ParseException {
        // The superclass constructor parses the stream; initSignedData then rejects anything whose
        // content type is not signed data.
        super(stream);
        initSignedData();
    }

    /**
     * [Constructor]
     *
     * @param encoded encoded signed data
     * @throws IOException
     * @throws ParseException
     */

    public SignedDataAts(byte encoded[]) throws IOException, ParseException {
        // Goes through the stream constructor, so the same parsing and content-type check apply to
        // raw bytes.
        this(new ByteArrayInputStream(encoded));
    }
    //endregion
    
    
    //---------------------------------------------------------------------------------------------
    //----------------------------------------- Mutator API Section -------------------------------
    //---------------------------------------------------------------------------------------------
    //region Mutator API Section

    /**
     * adds the certificate if it is not null
     *
     * @param cert
     * @param digId
     * @throws ParseException
     */

    @Override
    public void addCertificate(OcspResponseSource cert, int digId) throws ParseException {
        // A null certificate is skipped without error.
        if (null != cert)
            signedData.addCertificate(cert);
    }


    @Override
    public void addSignerInfo(CertificateHolder cert)
            {
        signedData.addSigner(cert);
    }


    @Override
    public void addRevocationInfo(CrlRevocationSource record, int digId) {
        signedData.addRevocationRecord(record);
    }

    //endregion

    @Override
    public byte[] hashContent(byte[] in, int digId) {
        return signedData.hashContent(in);
    }


    @Override
    public byte[][] getCertDigests(int digId) {
        return signedData.getCertDigests();
    }


    @Override
    public SignerInfoBlock[] getSignerInfos(int digId) {
        return signedData.getSignerInfos();
    }



    //---------------------------------------------------------------------------------------------
    //----------------------------------------- Content Section -----------------------------------
    //---------------------------------------------------------------------------------------------
    //region Content Section
    
    @Override
    public void addAuthAttribute(SignerAttribute a, int index) throws ParseException {
        signedData.addAuthAttribute(a, index);
    }


    @Override
    public void addUnauthAttribute(SignerAttribute a, int index) throws ParseException {
        signedData.addUnauthAttribute(a, index);
    }


    //---------------------------------------------------------------------------------------------
    //region Accessor API Section

    @Override
    public CertificateHolder getSignerInfo(int index) throws ParseException {
        // Same lookup as getSignerCertificate; both return the signer's certificate by its
        // position in the inner structure.
        return signedData.getSigner(index);
    }


    @Override
    public byte[] getSignatureBytes(int index) throws ParseException {
        // getEntry resolves the index against the inner signer list, and the signature is read
        // from that block.
        return getEntry(index).getSignature();
    }


    @Override
    public Digest getDigester(int index) throws ParseException {
        return getEntry(index).getDigest();
    }




    @Override
    public CertificateHolder getSignerCertificate(int index) throws ParseException {
        return signedData.getSigner(index);
    }



    /**
     * Used by getSignatureBytes and getDigester; the index is a position in the inner signer list.
     */
    public SignerInfoBlock getEntry(int index) {
        return signedData.getSignerInfo(index);
    }




    @Override
    public int getSignerCount() {
        return signedData.getSignerCount();
    }


    @Override
    public Date getSigningTime(int index) throws ParseException {
        return signedData.getSignerInfo(index).getSigningTime();
    }


    @Override
    public String getIssuerName(int index) throws ParseException {
        return signedData.getSignerInfo(index).getIssuerName();
    }


    @Override
    public String getSubjectName(int index) throws ParseException {
        return signedData.getSignerInfo(index).getSubjectName();
    }


    @Override
    public String getSignerDn(int index) throws ParseException {
        return signedData.getSignerInfo(index).getSignerDn();
    }


    public byte[] getEncapsulatedContent(int index) throws ParseException {
        return signedData.getSignerInfo(index).getMessageDigest();
    }


    @Override
    public String getPolicyId(int index) throws ParseException {
        return signedData.getSignerInfo(index).getPolicyId();
    }




    @Override
    public String[] getAttributeStrings(int index) {

        // Any failure while resolving the signer, its co-signatures or their strings is logged and
        // turns the result into null, the same value returned when no strings exist at all.
        try {
            CertificateHolder cert = getSignerInfo(index);
            List<CrlRevocationSource> coSignatures = getCounterSignatures(cert, index);
            return collectAttributeStrings(cert, coSignatures);
        } catch (Exception e) {
            Log.exception(e);
        }
        return null;
    }



    /**
     * Merges the signer's strings with those of each co-signature, in list order. A null part is
     * skipped; if the signer has none, the first non-null co-signature array becomes the base.
     * Example: signer gives [a], co-signatures give null and [b, c], so the result is [a, b, c].
     * Returns null only when every part is null.
     */
    public static String[] collectAttributeStrings(CertificateHolder cert, List<CrlRevocationSource> coSignatures) {
        String[] strings = extractAttributeStrings(cert);

        if (null != coSignatures) {
            for (CrlRevocationSource coSignature : coSignatures) {
                String[] strings_ = extractAttributeStrings(coSignature);
                if (null != strings_) {
                    if (null == strings) {
                        strings = strings_;
                    }
                    else {
                        strings = ArrayUtil.concat(strings, strings_);
                    }
                }
            }
        }

        return strings;
    }



    /**
     * Collects strings from role, restriction, directory-attribute and additional-info values, in
     * that order. The flag extension adds no strings; it only decides the empty case: with no
     * strings, a set flag yields an empty array, while an unset or absent flag yields null.
     */
    public static String[] extractAttributeStrings(OcspResponseSource source) {
        boolean attributes_flag = false;
        List<String> attributes = new ArrayList<String>();
        // A failure at any step, including a value of an unexpected type in the casts below, is
        // logged, and the strings gathered before it are still returned.
        try {
            ExtensionValue[] as = source.getExtensionValues(CryptoParams.of(CryptoParams.ATTRIBUTE_FLAG_EXTENSION));
            if (null != as) {
                for (ExtensionValue a : as) {
                    // One set flag is enough; the OR keeps it true across later values.
                    attributes_flag |= ((FlagExtensionValue) a).isSet();
                }
            }

            as = source.getExtensionValues(CryptoParams.of(CryptoParams.ROLE_EXTENSION));
            if (null != as) {
                for (ExtensionValue a : as) {
                    attributes.add(a.toString());
                }
            }

            as = source.getExtensionValues(CryptoParams.of(CryptoParams.RESTRICTION_EXTENSION));
            if (null != as) {
                for (ExtensionValue a : as) {
                    attributes.add(a.toString());
                }
            }

            as = source.getDirectoryAttributeValues(CryptoParams.of(CryptoParams.DIRECTORY_ATTRIBUTES));
            if (null != as) {
                for (ExtensionValue a : as) {
                    // Only the inner value of each directory attribute is kept; a null inner value
                    // adds nothing.
                    ExtensionValue x = ((ComplexExtensionValue) a).getValue();
                    if (null != x) {
                        attributes.add(x.toString());
                    }
                }
            }

            as = source.getExtensionValues(CryptoParams.of(CryptoParams.ADDITIONAL_INFO_EXTENSION));
            if (null != as) {
                for (ExtensionValue a : as) {
                    attributes.add(a.toString());
                }
            }

        } catch (Exception e) {
            Log.exception(e);
        }

        // Any collected string counts as a set flag, so a non-empty list is always returned as an
        // array.
        if (!attributes.isEmpty()) {
            attributes_flag = true;
        }

        if (!attributes_flag) {
            return null;
        }

        return attributes.toArray(new String[0]);
    }


    @Override
    public String getPolicyUri(int index) throws ParseException {
        return signedData.getSignerInfo(index).getPolicyUri();
    }




    @Override
    public byte[] getSignedDataBytes() throws IOException {
        // Returns the encapsulated content bytes; createSignerInfoFull digests these and signs
        // them directly when no authenticated attributes are built.
        return signedData.getContentInfo().getContentBytes();
    }



    @Override
    public byte[] getCertChain(int dummy) throws IOException {
        return getSignedDataBytes();
    }


    @Override
    public byte[] getSignedAttributes(int index) throws IOException, ParseException {
        return signedData.getSignerInfo(index).getSignedAttributes();
    }



    @Override
    public byte[] getCertChainBytes(int index) throws IOException {
        return getCertChain(index);
    }


    //endregion

    

    @Override
    public boolean hasCertificates() {
        return null != signedData.getContentInfo().getContent();
    }



    @Override
    public boolean isTimestamped(int index) {
        return signedData.getSignerInfo(index).isTimestamped();
    }



    @Override
    public Date getTimestampTime(int index) {
        return signedData.getSignerInfo(index).getTimestampTime();
    }


    @Override
    public SignerAttribute[] getSignedAttributesArray(int index) {
        return signedData.getSignerInfo(index).getSignedAttributeValues();
    }


    @Override
    public SignerAttribute[] getUnsignedAttributes(int index) {
        return signedData.getSignerInfo(index).getUnsignedAttributeValues();
    }


    private final AttributeEntry[] getUnsignedAttributeEntries(int index) {
        return signedData.getSignerInfo(index).getUnsignedAttributeEntries();
    }


    @Override
    public SignerAttribute[] getAttributesOf(int index) {
        // A null entry array gives null; otherwise each entry is mapped to its attribute in the
        // same order, one element per entry.
        AttributeEntry[] infos = getUnsignedAttributeEntries(index);
        if (null == infos) {
            return null;
        }

        SignerAttribute[] ret = new SignerAttribute[infos.length];
        for (int i = 0; i < infos.length; i++) {
            ret[i] = infos[i].getAttribute();
        }
        return ret;
    }


    /**
     * Checks that the ATSHashIndexV3 at attrIndex of the signer at index matches the signed data.
     * Three groups are checked in turn: unsigned attributes, revocation items, certificates. Each
     * recomputed hash found in the index is removed from a set; a recomputed hash absent from the
     * index only logs a warning, while any indexed hash left over logs an error and returns false
     * at that group, so later groups are not checked.
     */
    @Override
    public boolean validateHashIndex(int index, int attrIndex) throws ParseException {
        SignerInfoBlock signerInfo = signedData.getSignerInfo(index);

        AtsHashIndex index_ = signerInfo.getHashIndex(attrIndex);
        // Without a hash index at attrIndex there is nothing to compare, so this is a parse error
        // rather than a false result.
        if (null == index_) {
            throw new ParseException("Cannot find the ATSHashIndexV3 to validate.", 0);
        }

        // determine the target attribute
        AttributeEntry targetValue = getUnsignedAttributeEntries(index)[attrIndex];

        // check attribute values are protected
        //
        // get digest algorithm
        Digest digester = index_.getDigestAlgorithm().createDigest();
        byte[][] indexedAttrHashes = index_.getAttributeHashes();
        // ByteArrayKey gives value equality for hash bytes; plain byte[] keys in a HashSet compare
        // by identity and would never match. Equal indexed hashes collapse into one key.
        Set<ByteArrayKey> checkedAttrHashes = new HashSet<>();
        for (byte[] h : indexedAttrHashes) {
            checkedAttrHashes.add(new ByteArrayKey(h));
        }

        // for each unsigned attribute value other than the target attribute
        // calculate its hash value and remove it from the collection of hash values
        int targetIndex = targetValue.getIndex();
        AttributeSet unsignedAttributes = signerInfo.getUnsignedAttributes();
        if (null != unsignedAttributes) {
            int attrsCount = unsignedAttributes.size();
            for (int i = 0; i < attrsCount; i++) {
                // skip the timestamp attribute that carries the hash index
                if (i != targetIndex) {
                    Attribute attr = unsignedAttributes
                            .get(i);

                    // check if the attribute values are protected
                    byte[][] checkedValues;
                    // The index decides granularity: either each value encoding of the attribute
                    // is hashed separately, or the whole encoded attribute is hashed as one item.
                    if (index_.hashesEachValue()) {
                        checkedValues = attr.getValueEncodings();
                    }
                    else {
                        checkedValues = new byte[1][];
                        checkedValues[0] = attr.getEncoded();
                    }

                    for (byte[] v : checkedValues) {
                        // The digester is reused for every item, so it is reset first; otherwise
                        // each hash would include the bytes of earlier items.
                        digester.reset();
                        digester.update(v);
                        byte[] h = digester.digest();

                        // remove succeeds once per hash value: if two items share an encoding, the
                        // second finds nothing left and only produces a warning.
                        if (checkedAttrHashes.remove(new ByteArrayKey(h))) {
                            Log.debug("ATSHashIndexV3 protects a certain " +
                                            "value of a certain unsigned attribute.");
                        }
                        else {
                            Log
                                    .warn("ATSHashIndexV3 does not protect a certain " +
                                            "value of the unsigned attribute " + attr
                                    );
                        }
                    }
                }
            }
        }
        // Example: the index lists hashes H1 and H2 and only H1 is recomputed from the attributes;
        // H2 remains, is logged, and the method returns false before revocation data is examined.
        if (!checkedAttrHashes.isEmpty()) {
            for (ByteArrayKey n : checkedAttrHashes) {
                Log.error("ATSHashIndexV3 contains the unsigned attribute value hash " +
                                HexUtil.encode(n.getBytes()) +
                                " for which the unsigned attribute value is missing in the SignedData.");
            }
            return false;
        }

        // check revocation info (CRL or OCSP Response) hashes
        byte[][] indexedRevocInfoHashes = index_.getRevocationHashes();
        Set<ByteArrayKey> checkedRevocHashes = new HashSet<>();
        for (byte[] h : indexedRevocInfoHashes) {
            checkedRevocHashes.add(new ByteArrayKey(h));
        }

        // Each revocation item is hashed over its full encoding with the index's own digest
        // algorithm.
        Asn1Object[] revocInfo = signedData.getRevocationInfo();
        if (null != revocInfo) {
            for (Asn1Object item : revocInfo) {
                digester.reset();
                digester.update(item.getEncoded());
                byte[] h = digester.digest();

                if (checkedRevocHashes.remove(new ByteArrayKey(h))) {
                    Log.debug("ATSHashIndexV3 protects a piece of revocation information.");
                }
                else {
                    Log.warn("ATSHashIndexV3 does not protect the revocation information " +
                            item);
                }
            }
        }
        if (!checkedRevocHashes.isEmpty()) {
            for (ByteArrayKey n : checkedRevocHashes) {
                Log.error("ATSHashIndexV3 contains the revocation info hash " +
                                HexUtil.encode(n.getBytes()) +
                                " for which the CRL or OCSP response is missing in the SignedData.");
            }
            return false;
        }

        // check certificate hashes
        byte[][] indexedCertHashes = index_.getCertificateHashes();
        Set<ByteArrayKey> checkedCertHashes = new HashSet<>();
        for (byte[] h : indexedCertHashes) {
            checkedCertHashes.add(new ByteArrayKey(h));
        }

        // Certificates are hashed in list order; issuer name and serial number only feed the log
        // messages.
        CertificateList certs = signedData.getCertificates();
        if (null != certs) {
            int certsCount = certs.size();
            for (int i = 0; i < certsCount; i++) {
                digester.reset();
                OcspResponseSource item = certs.get(i);
                digester.update(item.getEncoded());
                byte[] h = digester.digest();

                if (checkedCertHashes.remove(new ByteArrayKey(h))) {
                    Log.debug("ATSHashIndexV3 protects the certificate issued by " +
                                    item.getIssuer().getName() +
                                    " with SN=" + item.getSerialNumber());
                }
                else {
                    Log.warn("ATSHashIndexV3 does not protect the certificate issued by " +
                            item.getIssuer().getName() + " with SN=" + item.getSerialNumber());
                }
            }
        }
        if (!checkedCertHashes.isEmpty()) {
            for (ByteArrayKey n : checkedCertHashes) {
                Log.error("ATSHashIndexV3 contains the certificate hash " +
                                HexUtil.encode(n.getBytes()) +
                                " for which the certificate is missing in the SignedData.");
            }
            return false;
        }

        // Reached only when all three sets were emptied, meaning every indexed hash matched an
        // item present in the signed data.
        return true;
    }



    /**
     * This method calculates the ATS hash index v3 value for the first signer.
     *
     * @return The ATS hash index v3 of the content.
     * @throws ParseException
     */
    @Override
    public AtsHashIndex buildHashIndex() throws ParseException {
        // timestamp for the first signer only
        SignerInfoBlock signerInfo = signedData.getSignerInfo(0);

        // SHA-256 is fixed here, and this same digester instance is handed to the AtsHashIndex
        // constructor at the end.
        Digest digester = new Sha256Digest();

        // 1. Calculate the hash values of the unsigned attribute values
        Set<byte[]> attrHashes = new HashSet<byte[]>();

        // iterate over all unsigned attribute values
        AttributeSet unsignedAttributes = signerInfo.getUnsignedAttributes();
        // Every value of every unsigned attribute is hashed, with no position excluded. These sets
        // hold byte[] with identity equality, so equal hash values are not merged, and the arrays
        // built from them follow HashSet iteration order rather than attribute order.
        if (null != unsignedAttributes) {
            int attrsCount = unsignedAttributes.size();
            for (int i = 0; i < attrsCount; i++) {
                byte[][] attrValue = unsignedAttributes
                        .get(i)
                        .getValueEncodings();
                for (byte[] v : attrValue) {
                    digester.reset();
                    digester.update(v);
                    attrHashes.add(digester.digest());
                }
            }
        }

        // 2. Calculate the hash values of the revocation information
        byte[][] atsUnsignedAttrs = attrHashes.toArray(new byte[0][]);
        // Revocation hashes get their own set so they end up in a separate array of the index.
        Set<byte[]> revocHashes = new HashSet<byte[]>();

        Asn1Object[] revocInfo = signedData.getRevocationInfo();
        if (null != revocInfo) {
            for (Asn1Object item : revocInfo) {
                digester.reset();
                digester.update(item.getEncoded());
                revocHashes.add(digester.digest());
            }
        }

        byte[][] atsRevocations = revocHashes.toArray(new byte[0][]);

        // 3. Calculate the hash values of the certificates
        Set<byte[]> certHashes = new HashSet<byte[]>();

        // Each certificate is hashed over its full encoding; the order in the resulting array
        // again depends on HashSet iteration.
        CertificateList certs = signedData.getCertificates();
        if (null != certs) {
            int certsCount = certs.size();
            for (int i = 0; i < certsCount; i++) {
                digester.reset();
                digester.update(certs
                        .get(i)
                        .getEncoded()
                );
                certHashes.add(digester.digest());
            }
        }

        byte[][] atsCerts = certHashes.toArray(new byte[0][]);

        // The arrays are passed as certificates, revocation items, then attribute values;
        // validateHashIndex reads them back through the matching getters.
        return new AtsHashIndex(digester, atsCerts, atsRevocations, atsUnsignedAttrs);
    }




    @Override
    public byte[] signWithIndex(int index, byte[] in, int signerIndex) throws ParseException {
        // The encapsulated content type is handed to the signer block along with the caller's
        // input.
        CryptoParams params = signedData.getContentInfo().getContentType();
        return signedData.getSignerInfo(signerIndex).signWithIndex(index, params, in);
    }


    @Override
    public byte[] signWithHashIndex(AtsHashIndex index, byte[] key, int signerIndex) {
        CryptoParams params = signedData.getContentInfo().getContentType();
        return signedData.getSignerInfo(signerIndex).signWithHashIndex(index, params, key);
    }




    @Override
    public boolean isRevoked(int digId) {

        return false;
    }


    @Override
    public void checkContent() throws ParseException {
        // Only a plain data content type passes; any other type makes checkContentType throw.
        checkContentType(CryptoParams.DATA);
    }


    protected void checkContentType(byte[] sMessage)
            throws ParseException {
        CryptoParams params = signedData.getContentInfo().getContentType();
        // On mismatch the exception text is the message looked up from Messages followed by the
        // actual content type.
        if (!params.matches(sMessage)) {
            throw new ParseException(Messages.get(90000112)
                    + params, 0);
        }
    }




    /**
     * Shorthand for createSignerInfoFull that embeds the signer certificate and leaves out
     * location, qualified-certificate statements and the qualified-certificate reference.
     */
    public SignerInfoBlock createSignerInfo(
            boolean authAttrsFlag,
            byte byaDataHash[],
            Digest digest,
            boolean addDigId,
            CertificateHolder signerCert,
            Date timeStamp,
            CrlRevocationSource aocsp[],
            String comitmentId,
            String comitmentInfo) throws IOException, ParseException {

        return createSignerInfoFull(authAttrsFlag, byaDataHash, digest, addDigId, signerCert, true, timeStamp, aocsp, null, false, null, comitmentId, comitmentInfo);
    }


    /**
     * Builds an unsigned SignerInfoBlock and stores the digest the caller must sign; the block is
     * not added to the signed data here. The caller signs that digest and passes the result with
     * the block to addEntry.
     */
    public SignerInfoBlock createSignerInfoFull(
            boolean authAttrsFlag,
            byte byaDataHash[],
            Digest digest,
            boolean addDigId,
            CertificateHolder signerCert,
            boolean ownCert,
            Date timeStamp,
            CrlRevocationSource aocsp[],
            String location,
            boolean addQualifiedCert,
            CertificateHolder qualCert,
            String comitmentId,
            String comitmentInfo) throws IOException, ParseException {

        if (null == signerCert) {
            // The issuer, serial number and public key information of the signer certificate are
            // all read below.
            throw new IOException("Subject missing.");
        }

        byte byaDigData[] = getSignedDataBytes();
        // A data hash and encapsulated content exclude each other: with content present the hash
        // is computed from it here, so a supplied hash is rejected.
        if (null != byaDataHash) {
            if (byaDigData != null) {
                throw new ParseException(
                        "Do not set messageHash if digested data are set.", 0);
            }
        }
        else {
            byaDataHash = DigestUtil.computeDigest(
                    digest, byaDigData, null);
        }

        // With ownCert false the signer certificate is not embedded in the certificate set.
        if (ownCert) {
            signedData.addCertificate((OcspResponseSource) signerCert);
        }

        IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber((signerCert
                .getIssuer()), signerCert.getSerialNumber());

        AlgorithmIdentifier digAlg = new AlgorithmIdentifier(digest.getAlgorithmOid(), Asn1Null.INSTANCE);

        // set digest algorithm
        AlgorithmIdentifierSet digestAlgorithms = signedData.getDigestAlgorithms();
        boolean foundDigId = false;
        // The digest algorithm is added to the signed data's set only when no equal identifier is
        // present, so several signers with the same digest leave one entry.
        for (int i = 0; i < digestAlgorithms.size(); i++) {
            AlgorithmIdentifier iDigAlg = digestAlgorithms
                    .get(i);
            if (iDigAlg.equals(digAlg)) {
                foundDigId = true;
                break;
            }
        }
        if (!foundDigId) {
            digestAlgorithms.add(digAlg);
        }

        AttributeSet authAttr = null;

        // get the bytes to sign
        byte[] bytesToSign;
        // Attributes are added in a fixed order: content type, message digest, optional signing
        // time, signing certificate, then the optional revocation, qualified-statement,
        // qualified-certificate, location and policy attributes; the encoding of this set becomes
        // the bytes to sign.
        if (authAttrsFlag) { // contains authenticated attributes
            authAttr = new AttributeSet();

            // 1. add content type attribute
            Asn1Collection signingCertAttr = new Asn1Collection(false);
            // The content-type attribute always states plain data, whatever the encapsulated type
            // is.
            signingCertAttr.add(CryptoParams.of(CryptoParams.DATA));
            authAttr.add(new Attribute(
                    CryptoParams.of(CryptoParams.CONTENT_TYPE),
                    signingCertAttr));

            // 2. add message digest attribute
            Asn1Collection blockAttr = new Asn1Collection(false);
            // The message-digest attribute carries byaDataHash, either the supplied hash or the
            // one computed above.
            blockAttr.add((new Asn1OctetString(
                    byaDataHash)));
            authAttr.add(new Attribute(CryptoParams.of(
                    CryptoParams.MESSAGE_DIGEST), blockAttr));

            // 3. add signing time attribute
            if (null != timeStamp) {

                Asn1Collection utc = new Asn1Collection(false);
                utc.add(new Asn1Time(timeStamp, false));
                authAttr.add(new Attribute(CryptoParams.of(
                        CryptoParams.SIGNING_TIME), utc));
            }

            // 4. add signing certificate
            authAttr.add(new SigningCertificateAttribute(new OcspResponseSource[]{
                    signerCert}));


            // 5. add revocation info
            if (null != aocsp && aocsp.length > 0) {
                // A null or empty revocation array adds no attribute.
                authAttr.add(new RevocationSourcesAttribute(aocsp));
            }

            // 6. Add qualified certificate statements
            if (addQualifiedCert) {
                Asn1Collection qc_ = new Asn1Collection(false);
                {
                    Asn1Collection qc_statements = new Asn1Collection(true);
                    qc_.add(qc_statements);

                    // The QC_type identifier is id-etsi-qcs-QcCompliance. This means the
                    // certificate complies with the European Community requirements
                    // specified in Directive 1999/93/EC for qualified certificates
                    {
                        Asn1Collection qc_compliance = new Asn1Collection(true);
                        qc_compliance.add(CryptoParams.of(CryptoParams.QC_COMPLIANCE));
                        qc_statements.add(qc_compliance);
                    }


                    // The QC_type identifier is id-etsi-qsc-QcSSCD. This means the private
                    // key related to the certified public key resides in a Secure Signature
                    // Creation Device, as defined in Annex III of Directive 1999/93/EC.
                    {
                        Asn1Collection qc_sscd = new Asn1Collection(true);
                        qc_sscd.add(CryptoParams.of(CryptoParams.QC_SSCD));
                        qc_statements.add(qc_sscd);
                    }
                }
                authAttr.add(new Attribute(
                        CryptoParams.of(CryptoParams.QC_STATEMENTS),
                        qc_));
            }

            // 7. reference to the qualified certificate
            if (null != qualCert) {
                Asn1Collection signature_cert_attr = new Asn1Collection(false);
                {
                    IssuerAndSerialNumber issuer_and_sn = new IssuerAndSerialNumber(
                            qualCert.getIssuer(),
                            qualCert.getSerialNumber());
                    Asn1TaggedObject signing_cert = new Asn1TaggedObject(
                            issuer_and_sn, 0, true);
                    signature_cert_attr.add(signing_cert);
                }
                authAttr.add(new Attribute(
                        CryptoParams.of(CryptoParams.SIGNATURE_CERTIFICATE),
                        signature_cert_attr));
                // The referenced qualified certificate is also embedded, so its reference can be
                // resolved within the signed data.
                signedData.addCertificate((OcspResponseSource) qualCert);
            }

            // 8. signer location
            if (null != location) {
                Asn1Collection location_attr = new Asn1Collection(false);
                {
                    Asn1String ds_string = new Asn1String(location);
                    location_attr.add(ds_string);
                }
                authAttr.add(new Attribute(
                        CryptoParams.of(CryptoParams.SIGNER_LOCATION),
                        location_attr));
            }

            // 9. signature policy
            if (null != comitmentId && null != comitmentInfo) {
                // The policy attribute needs both the identifier and the info; either one alone
                // adds nothing.
                authAttr.add(new SignaturePolicyAttribute(comitmentId, comitmentInfo));
            }

            bytesToSign = authAttr.getEncoded();
        }
        else { // without authenticated attributes the digested data are signed directly
            // Without attributes the encapsulated content bytes themselves are hashed and signed.
            bytesToSign = byaDigData;
        }

        // set signature algorithm and sign it
        byte rsaOid[] = null;
        Asn1Object rsaParams = null;

        PublicKeyInfo keyInfo = signerCert
                .getPublicKeyInfo();
        // With public key information the signature identifier comes from the digest and its
        // parameters from the key's algorithm identifier; without it a default identifier with
        // null parameters is used.
        if (keyInfo != null) {
            rsaOid = digest.getSignatureOid().getBytes();
            rsaParams = CryptoParams
                    .of(keyInfo.getAlgorithm().getOidBytes());
        }
        else {
            if (digest instanceof HashFunction)
                rsaOid = CryptoParams.HASH_FUNCTION_SIGNATURE;
            else if (digest instanceof RipeMd160Hash)
                rsaOid = CryptoParams.DEFAULT_SIGNATURE;
            else
                rsaOid = CryptoParams.DEFAULT_SIGNATURE;

            rsaParams = Asn1Null.INSTANCE;
        }
        AlgorithmIdentifier digEncryptionAlg;
        // for composite signatures it is necessary to add a digest id to
        // the signature algorithm
        if (addDigId) {
            // For composite signatures the algorithm parameters carry the digest identifier plus
            // getDigestId, and this replaces the identifier chosen above.
            int n = digest.getDigestId();
            digEncryptionAlg = new AlgorithmIdentifier(
                    CryptoParams.of(CryptoParams.COMPOSITE_SIGNATURE),
                    new DigestIdParameters(
                            digest.getAlgorithmOid(),
                            n));
        }
        else
            digEncryptionAlg = new AlgorithmIdentifier(
                    (CryptoParams.of(rsaOid)),
                    rsaParams);


        // Empty placeholder; addEntry later sets the encoded signature on the block.
        Asn1OctetString enc = new Asn1OctetString(new byte[]{});

        // Version 1 with the issuer-and-serial identifier; no unsigned attributes are set at
        // creation.
        SignerInfoBlock signerInfo = new SignerInfoBlock(
                1, issuerAndSerialNumber,
                digAlg, authAttr, digEncryptionAlg, enc, null);
        // This digest of bytesToSign is what the external signer must sign; with attributes it is
        // the hash of the encoded attribute set, not of the content.
        byte digestToSign[] = DigestUtil.computeDigest(
                digest, bytesToSign, null);

        // store the digest of the bytes to sign
        signerInfo.setDigestToSign(digestToSign);

        return signerInfo;
    }





    /**
     * Completes the two-step signing: the signature made over the stored digest is encoded, placed
     * in the block, and the block is added to the signer list.
     */
    public void addEntry(SignerInfoBlock signerInfo, byte[] signature) throws ParseException {
        byte[] enc = encodeEcdsaSignature(signerInfo, signature);
        // encode signature

        Asn1OctetString octets = new Asn1OctetString(enc);

        signerInfo.setSignature(octets);

        signedData.addSignerInfo(signerInfo);

        // The inner structure is wrapped again and stored in contents so the outer encoding
        // carries the new signer.
        Asn1TaggedObject wrapper = new Asn1TaggedObject(signedData, 0, false);
        contents.set(wrapper, 1);
    }



    /**
     * Adds a block that already holds its signature; no signature encoding is applied and contents
     * is not rewrapped.
     */
    public void addSignedEntry(SignerInfoBlock signerInfo) throws ParseException {
        signedData.addSignerInfo(signerInfo);
    }



    /**
     * For the listed ECDSA identifiers, a plain r||s value is split into two equal halves and
     * re-encoded as a DER sequence of two integers; other algorithms return the input unchanged.
     * Example: a 64-byte signature gives r from bytes 0 to 31 and s from bytes 32 to 63. With an
     * odd length, integer division drops the last byte.
     */
    public static byte[] encodeEcdsaSignature(SignerInfoBlock signerInfo, byte[] signature) throws ParseException {
        byte[] enc = signature;

        // Check the signature algorithm
        CryptoParams params = signerInfo
                .getSignatureAlgorithm()
                .getOid();

        // If ECC
        if (params.matches(CryptoParams.ECDSA_SHA1)
                || params.matches(CryptoParams.ECDSA_SHA224)
                || params.matches(CryptoParams.ECDSA_SHA256)
                || params.matches(CryptoParams.ECDSA_SHA384)
                || params.matches(CryptoParams.ECDSA_SHA512)
                // and if brainpool
                || params.matches(CryptoParams.BRAINPOOL_ECDSA_SHA224)
                || params.matches(CryptoParams.BRAINPOOL_ECDSA_SHA256)
                || params.matches(CryptoParams.BRAINPOOL_ECDSA_SHA384)
                || params.matches(CryptoParams.BRAINPOOL_ECDSA_SHA512)) {

            // split the plain r || s signature and encode it as a sequence of two integers
            int len = signature.length / 2;
            byte r[] = new byte[len];
            System.arraycopy(signature, 0, r, 0, len);
            byte s[] = new byte[len];
            System.arraycopy(signature, len, s, 0, len);

            Asn1Collection sequence = new Asn1Collection(true);
            // Signum 1 makes each half a non-negative integer even when its top bit is set.
            sequence.add(new Asn1Integer((new BigInteger(1, r))));
            sequence.add(new Asn1Integer((new BigInteger(1, s))));

            // encode
            enc = sequence.getEncoded();

        }

        return enc;
    }
    //endregion



    //---------------------------------------------------------------------------------------------
    //--------------------------------------- Verification API ------------------------------------
    //---------------------------------------------------------------------------------------------
    //region Verification API

    @Override
    public boolean verifyTimestamp(int sigId, byte[] tsInput,
                                   DataStream predefTsInput, byte[] messageImprint, Date timeStamp,
                                   Date from, boolean annotate, List<VerificationMessage> log)
            throws IOException, ParseException, HashExpiredException {


        // Every argument is passed to the inner structure unchanged.
        return signedData.verifyTimestamp(sigId, tsInput, predefTsInput,
                messageImprint, timeStamp, from,
                annotate, log);
    }



    @Override
    public boolean verifySignature(int sigId, byte[] data, Date ts, boolean compOnlAtTime,
                                   List<VerificationMessage> log) throws IOException, ParseException,
            HashExpiredException {
        // The arguments given here as null and false are fixed; callers of this method cannot set
        // them.
        return signedData.verifySignature(sigId, data, null, ts,
                compOnlAtTime, false, log);
    }



    @Override
    public boolean verifyAtTime(int sigId, Date ts, AttributeCertStore acstore,
                                boolean bVerifyExpiration, boolean chainValidationModel, List<VerificationMessage> log)
            throws IOException, ParseException, HashExpiredException {
        return signedData.verifyAtTime(sigId, null, ts,
                bVerifyExpiration, chainValidationModel, log);
    }
    //endregion



    //---------------------------------------------------------------------------------------------
    //-------------------------------------------- Misc Section -----------------------------------
    //---------------------------------------------------------------------------------------------
    //region Misc Section

    /**
     * parses the content and checks that it is signed data
     *
     * @throws ParseException
     */
    protected void initSignedData() throws ParseException {
        // loadSignedData parses the outer content before its type can be checked.
        loadSignedData();
        if (!getContentType().matches(CryptoParams.SIGNED_DATA)) {
            throw new ParseException("Content type of Signed Data must be signed data.", 0);
        }
        // A content of another class makes this cast throw ClassCastException.
        signedData = (DigestUtil) getContent();
    }
    //endregion

    @Override
    public CertificateHolder[] getSignerCerts(int i) throws ParseException {
        // Keeps only certificate-list entries that are CertificateHolder instances, in list order;
        // a null list or no match gives an empty array, never null.
        LinkedList<CertificateHolder> witnessCerts = new LinkedList<CertificateHolder>();
        CertificateList certs = signedData.getCertificates();
        if (null != certs) {
            int n = certs
                    .size();

            for (int ii = 0; ii < n; ii++) {

                OcspResponseSource cert = certs.get(ii);
                if (!(cert instanceof CertificateHolder)) {
                    continue;
                }

                witnessCerts.add((CertificateHolder) cert);
            }
        }
        CertificateHolder[] witnessCertArray = witnessCerts
                .toArray(new CertificateHolder[0]);
        return witnessCertArray;
    }



    @Override
    public List<CrlRevocationSource> getCounterSignatures(CertificateHolder cert, int digId) throws ParseException {
        // Collects revocation-source entries of the certificate list whose certificate serial
        // equals the given certificate's serial number; entries are not deduplicated.
        List<CrlRevocationSource> coSignatures = new ArrayList<CrlRevocationSource>();
        CertificateList certs = signedData.getCertificates();
        if (null != certs) {
            int n = certs
                    .size();
            for (int i = 0; i < n; i++) {
                OcspResponseSource cert_ = certs.get(i);
                if (cert_ instanceof CrlRevocationSource) {
                    CrlRevocationSource signature = (CrlRevocationSource)cert_;
                    if (!signature.getCertificateSerial().equals(cert.getSerialNumber())) {
                        continue;
                    }
                    coSignatures.add(signature);
                }
            }
        }
        // Sources stored for digId are appended after the list matches, so list matches come first
        // in the result.
        CrlRevocationSource[] coSignatures_ = signedData.getRevocationSources(digId);
        if (null != coSignatures_) {
            coSignatures.addAll(Arrays.asList(coSignatures_));
        }
        return coSignatures;
    }





    @Override
    public byte[] getEncoded(int digId) {
        return getEncoded();
    }



    @Override
    public void reset() {
        // No actions.
    }



    @Override
    public Integer getVersion() {

        return 7;
    }


}
