/*
 * Serves REST searches over the CertOcspResp table, whose rows are addressed by an issuer ID and a
 * certificate serial number. searchCertOcspRespKeys drives the flow in three steps. First,
 * buildRevocationStateFilter reads the revocation status parameters. Second,
 * buildCertOcspRespQuery turns every other query parameter into a query bean carrying conditions,
 * null-column checks, name-attribute joins and sort settings, and the repository returns the
 * matching rows. When a revocation filter is set, each row is then reloaded by its key and checked
 * in Java by matchesRevocationFilter, with one CrlDateLookup shared by the whole search. The
 * surviving rows are returned as keys of the form issuerId-serialNumber, the same form
 * parseCertOcspRespKey splits back into a key bean.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import welroren.dave.bo.CertOcspResp;
import welroren.dave.bo.UsrCrtNameAttr;
import welroren.secpki.bo.TrustedCA;
import welroren.user.bo.UserId;

/**
 * Abstract base for REST resources on CertOcspResp. Its static helpers need no instance, while the
 * search and query builders read the request's sort parameters and DAO configuration through the
 * inherited request accessors.
 */
public abstract class CertOcspRespResourceBase extends RestResourceBase {

	/**
	 * Passes every argument unchanged to RestResourceBase; this class declares no fields of its
	 * own.
	 */
	protected CertOcspRespResourceBase(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
			ServiceFactory serviceFactory) {
		super(connection, params, path, orgId, serviceFactory);
	}

	/**
	 * Parses a REST server call key value as a CertOcspResp key.
	 * 
	 * @param key REST server call key of the form &lt;OcspCertIDIssuerId&gt;-&lt;CertSerialNumber&gt;.
	 * @return a CertOcspResp bean to access the database table CertOcspResp.
	 */
	protected static CertOcspResp parseCertOcspRespKey(String key) throws WorkflowException {
		// String.split drops trailing empty strings. So "17-" yields one element and is rejected,
		// and "17-0A-1B" yields three elements and is rejected as well.
		String key_arr[] = key.split("-");
		
		if ((null != key_arr) && (key_arr.length == 2)) {

			// Whitespace around each part is trimmed, so "17 - 0A1B" gives issuer ID 17 and serial
			// number "0A1B".
			String issuer_id_s = key_arr[0].trim();
			Objects.requireNonNull(issuer_id_s, "The ocspCertIDIssuerId component of the REST call key '" + key + "' to reference a row in the table CertOcspResp is null.");

			String serial_num_s = key_arr[1].trim();
			Objects.requireNonNull(serial_num_s, "The certSerialNum component of the REST call key '" + key + "' to reference a row in the table CertOcspResp is null.");

			CertOcspResp certocspresp = new CertOcspResp();
			// A non-numeric issuer part makes Long.valueOf throw a NumberFormatException, which
			// this method passes on as is rather than converting it into a WorkflowException.
			certocspresp.setOcspCertIdIssuerId(Long.valueOf(issuer_id_s));
			certocspresp.setCertSerialNumber(serial_num_s);
			// Only the two key columns are set on the bean, the same pair that
			// searchCertOcspRespKeys sets when it reloads a single row by its key.
			return certocspresp;
		}
		else
			throw new WorkflowException("The REST call key '" + key + "' to reference a row in the table CertOcspResp has no valid format.");
	}
	
	/***
	 * Builds an OcspResponseSource bean from a CertOcspResp database record bean.
	 * 
	 * @param certocspresp the original result from the SQL query in the list processing
	 * 
	 * @return The initialized OcspResponseSource for modification and use.
	 * 
	 * @throws ParseException
	 * @throws IOException
	 */
	protected static OcspResponseSource buildResponseSource(CertOcspResp certocspresp)
	throws ParseException, IOException {
		// The record's CRL flag decides how its stored data is read: as a CRL revocation source,
		// or as a certificate holder. Both are returned through the common OcspResponseSource
		// type.
		if (certocspresp.isCrl()) {
			return new CrlRevocationSource(certocspresp.getData());
		}
		else {
			return new CertificateHolder(certocspresp.getData());
		}
	}
	
	/**
	 * Parse the revocation state parameters of the REST server call.
	 * 
	 * @param params The supported REST query parameters: ocspCertStatus (101 selects certificates
	 * revoked in a CRL or an OCSP response) and crlCertStatus (102 revoked in a CRL, 103 not listed in a CRL).
	 * 
	 * @return the revocation state filter built from the parameters.
	 * 
	 * @throws ApiException Bad request for invalid parameters.
	 */
	protected static RevocationStateFilter buildRevocationStateFilter(final RequestParams params) throws ApiException {
		// Stays null when the parameter is absent. buildCertOcspRespQuery then sets no status
		// property on the query bean.
		Long ocspCertStatus = null;
		boolean revokedInCrlOrOcsp = false;
		
		String s = params.getParameter("ocspCertStatus");
		if (null != s) {
			try {
				// Any long value is accepted here. Only 101 sets the Java-side flag; every other
				// value, such as 5, is kept in ocspCertStatus and later set on the query bean by
				// buildCertOcspRespQuery.
				ocspCertStatus = Long.parseLong(s);
				if (ocspCertStatus.longValue() == 101)
					revokedInCrlOrOcsp = true;
			}
			catch (NumberFormatException x) {
				throw new ApiException("Could not parse the specified ocspCertStatus integer to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		boolean notListedInCrl = false;
		boolean revokedInCrl = false;
		s = params.getParameter("crlCertStatus");
		if (null != s) {
			// Only the values 102 and 103 are accepted.
			try {
				// Example: crlCertStatus=102 sets revokedInCrl, 103 sets notListedInCrl, and 104
				// throws a 400 ApiException. That ApiException is not caught by the
				// NumberFormatException handler below and leaves the method unchanged.
				long crl_cert_status = Long.parseLong(s);
				if ((103 == crl_cert_status) || (102 == crl_cert_status)) {
					if (102 == crl_cert_status)
						revokedInCrl = true;
					else
						notListedInCrl = true;
				}
				else
					throw new ApiException("The specified crlCertStatus has the invalid value " + crl_cert_status + ".", 400);
			}
			catch (NumberFormatException x) {
				throw new ApiException("Could not parse the specified crlCertStatus integer to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		// The two parameters are parsed independently, so a request may carry 101 together with
		// 102 or 103. That combination passes here and is only rejected later, by
		// matchesRevocationFilter, with status 500.
		return new RevocationStateFilter(ocspCertStatus, revokedInCrlOrOcsp, notListedInCrl, revokedInCrl);
	}
	
	/**
	 * Check the certificate revocation parameter filters.
	 * 
	 * @param certocspresp the certOcspResp record being checked.
	 * @param crlDateLookup The lookup of revocation dates from CRLs.
	 * @param userOrgId organization ID of the logged-in user.
	 * @param connection The JDBC connection for the persistent storage.
	 * 
	 * @return true for a match, checks those filters that affect revocationTime.
	 * @throws ApiException 
	 */
	protected static boolean matchesRevocationFilter(final CertOcspResp certocspresp,
													 final String certocspresp_key,
													 final RevocationStateFilter revocationStateFilter,
													 final CertOcspRespRepository certOcspRespRepository,
													 final CrlDateLookup crlDateLookup,
													 final Long userOrgId,
													 final Connection connection)
	throws ApiException {
		// Without any revocation filter every row matches, so the repository lookup below is never
		// reached and none of the other arguments are read.
		if (revocationStateFilter.isRevocationFilterSet()) {
			// Status 101 asks for a revocation found in either a CRL or an OCSP response, while
			// 102 and 103 ask about the CRL alone. Requests that mix them end with status 500.
			if (revocationStateFilter.isRevokedInCrlOrOcsp()
					&& (revocationStateFilter.isRevokedInCrl() || revocationStateFilter.isNotListedInCrl()))
				throw new ApiException(
						"Illegal combination of revocation state parameters"
						+ " revokedInCrlOrOcsp=" + revocationStateFilter.isRevokedInCrlOrOcsp()
						+ ", revokedInCrl=" + revocationStateFilter.isRevokedInCrl()
						+ ", notListedInCrl=" + revocationStateFilter.isNotListedInCrl() + ".",
						500);
			Date revocationTime;
			try {
				// The fifth argument is true exactly when a CRL-specific status (102 or 103) was
				// requested, and false for 101. Only the revocation time is read from the returned
				// state, and a null time is treated as not revoked.
				revocationTime = CertOcspRespRepository.findRevocationState(certocspresp,
						certocspresp_key,
						crlDateLookup,
						userOrgId,
						revocationStateFilter.isRevokedInCrl() || revocationStateFilter.isNotListedInCrl(),
						connection).getRevocationTime();
				// This branch is reached only when neither 101 nor 102 is set, so the filter must
				// be notListedInCrl; any other flag state is inconsistent and throws a 500.
				// Example: crlCertStatus=103 with a null revocation time returns true, so the
				// certificate is listed.
				if (!revocationStateFilter.isRevokedInCrlOrOcsp() && !revocationStateFilter.isRevokedInCrl()) {
					if (!revocationStateFilter.isNotListedInCrl())
						throw new ApiException(
								"Illegal revocation state parameters"
								+ " revokedInCrlOrOcsp=" + revocationStateFilter.isRevokedInCrlOrOcsp()
								+ ", revokedInCrl=" + revocationStateFilter.isRevokedInCrl()
								+ ", notListedInCrl=" + revocationStateFilter.isNotListedInCrl() + ".",
								500);
					// Value 103 of crlCertStatus
					return (null == revocationTime);
				}
			}
			catch (WorkflowException x) {
				// A failed lookup does not abort the search. The row is logged at info level and
				// excluded, whatever revocation status was requested.
				Log.info("No revocation time is known for the certificate "
						+ " " + certocspresp_key
						+ " in the result set: " + x.getMessage());
				
				// Suppress listing a certificate whose revocation state is unknown.
				return false;
			}
			// Reached for 101 and 102: the row matches only if a revocation time was found.
			// Example: crlCertStatus=102 and a non-null time returns true.
			return (null != revocationTime);
		}
		else // No filters for revocation parameters were supplied
			return true;
	}
	
	/**
	 * List the matching table keys to the defined search criteria in the table CertOcspResp.
	 * 
	 * @param params services the REST call parameters to filter the SQL query
	 * 
	 * @see #buildCertOcspRespQuery(RequestParams, RevocationStateFilter, boolean) for the filter parameters.
	 * 
	 * @param connection The JDBC connection for the SQL result set iterator.
	 * 
	 * @throws ApiException 
	 * @throws SQLException 
	 * 
	 * @return the matching table keys of the form &lt;OcspCertIDIssuerId&gt;-&lt;CertSerialNumber&gt;.
	 */
	protected String[] searchCertOcspRespKeys(final RequestParams params,
											  final Connection connection)
	throws ApiException, WorkflowException, SQLException {
		// Parsed first for two reasons: it decides whether a user context and a CRL lookup are
		// needed, and buildCertOcspRespQuery reads the OCSP status from it.
		RevocationStateFilter revocationStateFilter = buildRevocationStateFilter(params);
		Long userOrgId = null;
		CrlDateLookup crlDateLookup = null;
		if (revocationStateFilter.isRevocationFilterSet()) {
			// The revocation lookup is tied to the logged-in user's organization. It is only
			// resolved when a revocation filter is set; in that case a missing user or orgId ends
			// the search with a NullPointerException carrying the message below.
			UserId userId = PermissionChecker.getLoggedInUserId();
			Objects.requireNonNull(userId, 
					"Cannot find revocation dates from a CRL for the searched certificate details"
					+ " since the logged-in UserId is null.");
			userOrgId = userId.getOrgId();
			Objects.requireNonNull(userOrgId, 
					"Cannot find revocation dates from a CRL for the searched certificate details"
					+ " since the logged-in UserId does not have an orgId.");
			// One lookup instance is created per search and handed to the check of every row in
			// the loop below.
			crlDateLookup = new CrlDateLookup();
		}
		// With omitSortKey true no ORDER BY is set, so the returned keys follow whatever order the
		// query yields.
		final CertOcspResp filter = buildCertOcspRespQuery(params, revocationStateFilter, /*omitSortKey=*/ true);
		filter.prepareForListing();
		
		CertOcspRespRepository certOcspRespRepository = new CertOcspRespRepository(RequestContext.current(), getDaoConfig());
		// Holds all rows matching the SQL-side conditions. The 101, 102 and 103 checks are not
		// part of this query; they are applied per row afterwards.
		List<CertOcspResp> certocspresp_list = certOcspRespRepository.findList(filter, connection);
		List<String> filtered_key_list = new ArrayList<>();
		for (CertOcspResp certocspresp: certocspresp_list) {
			CertOcspResp certocspresp_rev_filtered = null;
			
			long result_count = 0;
			if (revocationStateFilter.isRevocationFilterSet()) {
				// Reload the complete record by its key.
				final CertOcspResp filter_summary = new CertOcspResp();
				filter_summary.setOcspCertIdIssuerId(certocspresp.getOcspCertIdIssuerId());
				filter_summary.setCertSerialNumber(certocspresp.getCertSerialNumber());
				// The listed row supplies only its two key columns. The reload must yield exactly
				// one row, because the pair addresses a single table row; any other count aborts
				// the whole search with a WorkflowException.
				final List<CertOcspResp> summary_result_list = certOcspRespRepository.findList(filter_summary, connection);
				
				result_count = summary_result_list.size();
				if (result_count != 1)
					throw new WorkflowException(
							"The query for CertOcspResp for (CertSerialNumber,OcspCertIDIssuerId) ="
							+ " (" + certocspresp.getCertSerialNumber()
							+ "," + certocspresp.getOcspCertIdIssuerId() + ")"
							+ " has"
							+ " returned " + result_count + " results"
							+ " instead of exactly one.");
				certocspresp_rev_filtered = summary_result_list.get(0);
			} // if (CrlDateLookup is needed)
			else 
				certocspresp_rev_filtered = certocspresp;
				
			// Built from the listed row in the issuerId-serialNumber form that
			// parseCertOcspRespKey splits. Example: issuer 17 and serial 0A1B give "17-0A1B".
			final String certocspresp_key = (certocspresp.getOcspCertIdIssuerId().toString() + "-" + certocspresp.getCertSerialNumber());
			if (matchesRevocationFilter(certocspresp_rev_filtered,
					certocspresp_key,
					revocationStateFilter,
					certOcspRespRepository,
					crlDateLookup,
					userOrgId,
					connection))
				filtered_key_list.add(certocspresp_key);
		}
		
		// A search with no surviving rows returns an empty array, never null.
		return filtered_key_list.toArray(new String[0]);
	}

	/**
	 * Builds a database query from the REST call parameters to search the table CertOcspResp.
	 * 
	 * @param params services the REST call parameters to filter the SQL query
	 * 
	 * @param revocationStateFilter the parsed revocation state parameters.
	 * 
	 * @param omitSortKey to deactivate sorting of the query.
	 * 
	 * @return The query bean for the table CertOcspResp.
	 * 
	 * @throws ApiException Bad request for invalid parameters.
	 * @throws WorkflowException 
	 */
	protected CertOcspResp buildCertOcspRespQuery(final RequestParams params,
												  final RevocationStateFilter revocationStateFilter,
												  final boolean omitSortKey)
	throws ApiException, WorkflowException {
		// s is reused for each raw parameter in turn. Each optional value stays null when its
		// parameter is absent, and a date bound left null adds no condition below.
		String s = null;

		// The serial number is taken verbatim, with no parsing or trimming; the public key hex
		// below is handled the same way.
		String cert_serial_number = params.getParameter("certSerialNumber");
		
		Date cert_valid_not_after_begin = null;
		s = params.getParameter("certValidNotAfterBegin");
		if (null != s) {
			try {
				// parseDate accepts either a plain date or a date with time. A malformed value
				// becomes a 400 ApiException that names the parameter.
				cert_valid_not_after_begin = parseDate(s);
			}
			catch (ParseException x) {
				throw new ApiException("Could not parse the specified certValidNotAfterBegin date to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Date cert_valid_not_after_end = null;
		s = params.getParameter("certValidNotAfterEnd");
		if (null != s) {
			try {
				cert_valid_not_after_end = parseDate(s);
			}
			catch (ParseException x) {
				throw new ApiException("Could not parse the specified certValidNotAfterEnd date to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Date cert_valid_not_before_begin = null;
		s = params.getParameter("certValidNotBeforeBegin");
		if (null != s) {
			try {
				cert_valid_not_before_begin = parseDate(s);
			}
			catch (ParseException x) {
				throw new ApiException("Could not parse the specified certValidNotBeforeBegin date to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Date cert_valid_not_before_end = null;
		s = params.getParameter("certValidNotBeforeEnd");
		if (null != s) {
			try {
				cert_valid_not_before_end = parseDate(s);
			}
			catch (ParseException x) {
				throw new ApiException("Could not parse the specified certValidNotBeforeEnd date to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		String cert_pub_key_hex = params.getParameter("certPubKeyHex");
		
		Long cert_pub_key_alg_id = null;
		s = params.getParameter("certPubKeyAlgId");
		if (null != s) {
			try {
				// The algorithm, CA, base issuer and revocation reason IDs below all follow this
				// pattern: an absent parameter stays null, and a non-integer value is rejected
				// with a 400.
				cert_pub_key_alg_id = Long.valueOf(s);
			}
			catch (NumberFormatException x) {
				throw new ApiException("Could not parse the specified certPubKeyAlgId integer to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Long cert_sig_alg_id = null;
		s = params.getParameter("certSigAlgId");
		if (null != s) {
			try {
				cert_sig_alg_id = Long.valueOf(s);
			}
			catch (NumberFormatException x) {
				throw new ApiException("Could not parse the specified certSigAlgId integer to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Long cert_hash_alg_id = null;
		s = params.getParameter("certHashAlgId");
		if (null != s) {
			try {
				cert_hash_alg_id = Long.valueOf(s);
			}
			catch (NumberFormatException x) {
				throw new ApiException("Could not parse the specified certHashAlgId integer to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}

		Date evidence_expire_begin = null;
		s = params.getParameter("cryptAlgEvidenceExpireBegin");
		if (null != s) {
			try {
				evidence_expire_begin = parseDate(s);
			}
			catch (ParseException x) {
				throw new ApiException("Could not parse the specified cryptAlgEvidenceExpireBegin date to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Date evidence_expire_end = null;
		s = params.getParameter("cryptAlgEvidenceExpireEnd");
		if (null != s) {
			try {
				evidence_expire_end = parseDate(s);
			}
			catch (ParseException x) {
				throw new ApiException("Could not parse the specified cryptAlgEvidenceExpireEnd date to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		// These two flags default to false and are read only when an evidence expiry interval is
		// given. Boolean.parseBoolean yields true only for "true" in any case, so a value such as
		// "yes" means false.
		boolean correspondsToCertificate = false;
		s = params.getParameter("cryptAlgEvidenceExpireRefersToCert");
		if (null != s) {
			try {
				correspondsToCertificate = Boolean.parseBoolean(s);
			}
			catch (NumberFormatException x) {
				throw new ApiException("Could not parse the specified cryptAlgEvidenceExpireRefersToCert boolean to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		boolean correspondsToOcspResp = false;
		s = params.getParameter("cryptAlgEvidenceExpireRefersToOcsp");
		if (null != s) {
			try {
				correspondsToOcspResp = Boolean.parseBoolean(s);
			}
			catch (NumberFormatException x) {
				throw new ApiException("Could not parse the specified cryptAlgEvidenceExpireRefersToOcsp boolean to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Long trusted_ca_id = null;
		s = params.getParameter("trustedCAId");
		if (null != s) {
			try {
				trusted_ca_id = Long.valueOf(s);
			}
			catch (NumberFormatException x) {
				throw new ApiException("Could not parse the specified trustedCAId integer to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		// Each key-usage and certificate-type flag is tri-state: null when the parameter is
		// absent, otherwise TRUE or FALSE as parsed by parseOptionalBoolean.
		Boolean is_attrib_cert = parseOptionalBoolean(params, "isAttribCert");
		Boolean is_crt_ku_dig_sig = parseOptionalBoolean(params, "isCrtKUDigSig");
		Boolean is_crt_ku_non_rep = parseOptionalBoolean(params, "isCrtKUNonRep");
		Boolean is_crt_ku_key_enc = parseOptionalBoolean(params, "isCrtKUKeyEnc");
		Boolean is_crt_ku_data_enc = parseOptionalBoolean(params, "isCrtKUDataEnc");
		Boolean is_crt_ku_key_agr = parseOptionalBoolean(params, "isCrtKUKeyAgr");
		Boolean is_crt_ku_key_cert_sign = parseOptionalBoolean(params, "isCrtKUKeyCertSign");
		Boolean is_crt_ku_crl_sign = parseOptionalBoolean(params, "isCrtKUCrlSign");
		Boolean is_crt_ku_encipher_only = parseOptionalBoolean(params, "isCrtKUEncipherOnly");
		Boolean is_crt_ku_decipher_only = parseOptionalBoolean(params, "isCrtKUDecipherOnly");
		Boolean is_crt_ku_tsp_sign = parseOptionalBoolean(params, "isCrtKUTspSign");
		Boolean is_crt_ku_ocsp_sign = parseOptionalBoolean(params, "isCrtKUOcspSign");
		Boolean is_crt_ku_tsl_sign = parseOptionalBoolean(params, "isCrtKUTslSign");
		Boolean is_crt_ku_tls_client_auth = parseOptionalBoolean(params, "isCrtKUTlsClientAuth");
		Boolean is_crt_ku_email_sig = parseOptionalBoolean(params, "isCrtKUEmailSig");
		Boolean is_root_cert = parseOptionalBoolean(params, "isRootCert");
		
		String base_cert_serialnumber = params.getParameter("baseCertSerialNum");
		
		Long base_ocspcrtidissid = null;
		s = params.getParameter("baseOcspCrtIDIssId");
		if (null != s) {
			try {
				base_ocspcrtidissid = Long.valueOf(s);
			}
			catch (NumberFormatException x) {
				throw new ApiException("Could not parse the specified baseOcspCrtIDIssId integer to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		// Kept as a Boolean so that null (not requested) stays distinct from false. The
		// null-column logic further down depends on all three states of this flag and of
		// hasOcspResp.
		Boolean is_ocsp_resp_signed = null;
		s = params.getParameter("isOcspRespSigned");
		if (null != s) {
			try {
				is_ocsp_resp_signed = Boolean.valueOf(s);
			}
			catch (NumberFormatException x) {
				throw new ApiException("Could not parse the specified isOcspRespSigned boolean to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Boolean has_ocsp_resp = null;
		s = params.getParameter("hasOcspResp");
		if (null != s) {
			try {
				has_ocsp_resp = Boolean.valueOf(s);
			}
			catch (NumberFormatException x) {
				throw new ApiException("Could not parse the specified hasOcspResp boolean to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Date ocsp_this_update_begin = null;
		s = params.getParameter("ocspThisUpdateBegin");
		if (null != s) {
			try {
				ocsp_this_update_begin = parseDate(s);
			}
			catch (ParseException x) {
				throw new ApiException("Could not parse the specified ocspThisUpdateBegin date to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Date ocsp_this_update_end = null;
		s = params.getParameter("ocspThisUpdateEnd");
		if (null != s) {
			try {
				ocsp_this_update_end = parseDate(s);
			}
			catch (ParseException x) {
				throw new ApiException("Could not parse the specified ocspThisUpdateEnd date to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Date ocsp_next_update_begin = null;
		s = params.getParameter("ocspNextUpdateBegin");
		if (null != s) {
			try {
				ocsp_next_update_begin = parseDate(s);
			}
			catch (ParseException x) {
				throw new ApiException("Could not parse the specified ocspNextUpdateBegin date to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Date ocsp_next_update_end = null;
		s = params.getParameter("ocspNextUpdateEnd");
		if (null != s) {
			try {
				ocsp_next_update_end = parseDate(s);
			}
			catch (ParseException x) {
				throw new ApiException("Could not parse the specified ocspNextUpdateEnd date to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Date ocsp_produced_at_begin = null;
		s = params.getParameter("ocspProducedAtBegin");
		if (null != s) {
			try {
				ocsp_produced_at_begin = parseDate(s);
			}
			catch (ParseException x) {
				throw new ApiException("Could not parse the specified ocspProducedAtBegin date to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Date ocsp_produced_at_end = null;
		s = params.getParameter("ocspProducedAtEnd");
		if (null != s) {
			try {
				ocsp_produced_at_end = parseDate(s);
			}
			catch (ParseException x) {
				throw new ApiException("Could not parse the specified ocspProducedAtEnd date to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Date ocsp_revocation_time_begin = null;
		s = params.getParameter("ocspRevocationTimeBegin");
		if (null != s) {
			try {
				ocsp_revocation_time_begin = parseDate(s);
			}
			catch (ParseException x) {
				throw new ApiException("Could not parse the specified ocspRevocationTimeBegin date to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Date ocsp_revocation_time_end = null;
		s = params.getParameter("ocspRevocationTimeEnd");
		if (null != s) {
			try {
				ocsp_revocation_time_end = parseDate(s);
			}
			catch (ParseException x) {
				throw new ApiException("Could not parse the specified ocspRevocationTimeEnd date to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Long ocsp_sigalg = null;
		s = params.getParameter("ocspSigAlgId");
		if (null != s) {
			try {
				ocsp_sigalg = Long.valueOf(s);
			}
			catch (NumberFormatException x) {
				throw new ApiException("Could not parse the specified ocspSigAlgId integer to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Long ocsp_hashalg = null;
		s = params.getParameter("ocspHashAlgId");
		if (null != s) {
			try {
				ocsp_hashalg = Long.valueOf(s);
			}
			catch (NumberFormatException x) {
				throw new ApiException("Could not parse the specified ocspHashAlgId integer to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Long ocspcrt_sigalg = null;
		s = params.getParameter("ocspCrtSigAlgId");
		if (null != s) {
			try {
				ocspcrt_sigalg = Long.valueOf(s);
			}
			catch (NumberFormatException x) {
				throw new ApiException("Could not parse the specified ocspCrtSigAlgId integer to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Long ocspcrt_hashalg = null;
		s = params.getParameter("ocspCrtHashAlgId");
		if (null != s) {
			try {
				ocspcrt_hashalg = Long.valueOf(s);
			}
			catch (NumberFormatException x) {
				throw new ApiException("Could not parse the specified ocspCrtHashAlgId integer to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Long cert_tspsigalg = null;
		s = params.getParameter("certTspSigAlgId");
		if (null != s) {
			try {
				cert_tspsigalg = Long.valueOf(s);
			}
			catch (NumberFormatException x) {
				throw new ApiException("Could not parse the specified certTspSigAlgId integer to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Long cert_tsphashalg = null;
		s = params.getParameter("certTspHashAlgId");
		if (null != s) {
			try {
				cert_tsphashalg = Long.valueOf(s);
			}
			catch (NumberFormatException x) {
				throw new ApiException("Could not parse the specified certTspHashAlgId integer to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Long cert_tspmsgimpalg = null;
		s = params.getParameter("certTspMsgImpAlgId");
		if (null != s) {
			try {
				cert_tspmsgimpalg = Long.valueOf(s);
			}
			catch (NumberFormatException x) {
				throw new ApiException("Could not parse the specified certTspMsgImpAlgId integer to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Long ocsp_tspsigalg = null;
		s = params.getParameter("ocspTspSigAlgId");
		if (null != s) {
			try {
				ocsp_tspsigalg = Long.valueOf(s);
			}
			catch (NumberFormatException x) {
				throw new ApiException("Could not parse the specified ocspTspSigAlgId integer to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Long ocsp_tsphashalg = null;
		s = params.getParameter("ocspTspHashAlgId");
		if (null != s) {
			try {
				ocsp_tsphashalg = Long.valueOf(s);
			}
			catch (NumberFormatException x) {
				throw new ApiException("Could not parse the specified ocspTspHashAlgId integer to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Long ocsp_tspmsgimpalg = null;
		s = params.getParameter("ocspTspMsgImpAlgId");
		if (null != s) {
			try {
				ocsp_tspmsgimpalg = Long.valueOf(s);
			}
			catch (NumberFormatException x) {
				throw new ApiException("Could not parse the specified ocspTspMsgImpAlgId integer to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Long ocsp_revocation_reason_id = null;
		s = params.getParameter("ocspRevocationReasonId");
		if (null != s) {
			try {
				ocsp_revocation_reason_id = Long.valueOf(s);
			}
			catch (NumberFormatException x) {
				throw new ApiException("Could not parse the specified ocspRevocationReasonId integer to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		Boolean is_exportable = null;
		s = params.getParameter("isExportable");
		if (null != s) {
			try {
				is_exportable = Boolean.valueOf(s);
			}
			catch (NumberFormatException x) {
				throw new ApiException("Could not parse the specified isExportable boolean to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		
		// With omitSortKey the order column stays null. That skips both the ORDER BY clause and
		// the marking of a sort column on the prototype further down.
		String order_by = null;
		if (! omitSortKey) 
			order_by = getSortColumn("certSerialNumber");
		// A missing sortDirection counts as ascending.
		boolean ascending = isAscending(getSortDirection());
		// Called twice on the same parameters. The first call keeps the entries whose
		// RefersToBaseCert is false, which are matched against the certificate itself; the second
		// keeps those whose flag is true, which are matched against its base certificate.
		List<UsrCrtNameAttr> ref_subj_alt_name_attr_list = buildNameAttributes(params, false);
		List<UsrCrtNameAttr> ref_issuer_alt_name_attr_list = buildNameAttributes(params, true);
		// The rest of the method runs inside one try block. Failures from the bean's condition
		// methods are wrapped in one place, while ApiExceptions keep their status.
		final CertOcspResp filter = new CertOcspResp();
		try {
			filter.setCertSerialNumber(cert_serial_number);
			// Each date interval maps to one condition: both bounds give a BETWEEN range condition,
			// only the end gives LESS_EQUAL, and only the begin gives GREATER_EQUAL. No bound adds
			// nothing.
			if (null != cert_valid_not_after_end) {
				if (null != cert_valid_not_after_begin)
					filter.addRangeCondition("certValidNotAfter",
							BusinessObject.BETWEEN,
							cert_valid_not_after_begin,
							cert_valid_not_after_end);
				else
					filter.addCondition("certValidNotAfter",
							BusinessObject.LESS_EQUAL,
							cert_valid_not_after_end);
			} // if
			else if (null != cert_valid_not_after_begin)
				filter.addCondition("certValidNotAfter",
						BusinessObject.GREATER_EQUAL,
						cert_valid_not_after_begin);
			if (null != cert_valid_not_before_end) {
				if (null != cert_valid_not_before_begin)
					filter.addRangeCondition("certValidNotBefore",
							BusinessObject.BETWEEN,
							cert_valid_not_before_begin,
							cert_valid_not_before_end);
				else
					filter.addCondition("certValidNotBefore",
							BusinessObject.LESS_EQUAL,
							cert_valid_not_before_end);
			} // if
			else if (null != cert_valid_not_before_begin)
				filter.addCondition("certValidNotBefore",
						BusinessObject.GREATER_EQUAL,
						cert_valid_not_before_begin);
	
			filter.setCertPubKeyHex(cert_pub_key_hex);
			filter.setCertPubKeyAlgId(cert_pub_key_alg_id);
			filter.setCertSigAlgId(cert_sig_alg_id);
			filter.setCertHashAlgId(cert_hash_alg_id);
	
			filter.setTrustedCaId(trusted_ca_id);
	
			filter.setAttribCert(is_attrib_cert);
			filter.setCrtKUDigSig(is_crt_ku_dig_sig);
			filter.setCrtKUNonRep(is_crt_ku_non_rep);
			filter.setCrtKUKeyEnc(is_crt_ku_key_enc);
			filter.setCrtKUDataEnc(is_crt_ku_data_enc);
			filter.setCrtKUKeyAgr(is_crt_ku_key_agr);
			filter.setCrtKUKeyCertSign(is_crt_ku_key_cert_sign);
			filter.setCrtKUCrlSign(is_crt_ku_crl_sign);
			filter.setCrtKUEncipherOnly(is_crt_ku_encipher_only);
			filter.setCrtKUDecipherOnly(is_crt_ku_decipher_only);
			filter.setCrtKUTspSign(is_crt_ku_tsp_sign);
			filter.setCrtKUOcspSign(is_crt_ku_ocsp_sign);
			filter.setCrtKUTslSign(is_crt_ku_tsl_sign);
			filter.setCrtKUTlsClientAuth(is_crt_ku_tls_client_auth);
			filter.setCrtKUEmailSig(is_crt_ku_email_sig);
			filter.setRootCert(is_root_cert);
	
			filter.setBaseCertSerialNum(base_cert_serialnumber);
			filter.setBaseOcspCrtIdIssId(base_ocspcrtidissid);
		
			// The status 101 is evaluated by matchesRevocationFilter(...) instead of the SQL query.
			Long ocsp_cert_status = revocationStateFilter.getOcspCertStatus();
			// A null status (parameter absent) and 101 both leave the status property unset. Any
			// other value, such as 5, is set on the query bean.
			if ((null != ocsp_cert_status) && (ocsp_cert_status.intValue() != 101))
				filter.setOcspCertStatus(ocsp_cert_status);
			// The OCSP thisUpdate, nextUpdate, producedAt and revocation time intervals use the
			// same begin/end mapping as the validity dates above.
			if (null != ocsp_this_update_end) {
				if (null != ocsp_this_update_begin)
					filter.addRangeCondition("ocspThisUpdate",
							BusinessObject.BETWEEN,
							ocsp_this_update_begin,
							ocsp_this_update_end);
				else
					filter.addCondition("ocspThisUpdate",
							BusinessObject.LESS_EQUAL,
							ocsp_this_update_end);
			} // if
			else if (null != ocsp_this_update_begin)
				filter.addCondition("ocspThisUpdate",
						BusinessObject.GREATER_EQUAL,
						ocsp_this_update_begin);
			if (null != ocsp_next_update_end) {
				if (null != ocsp_next_update_begin)
					filter.addRangeCondition("ocspNextUpdate",
							BusinessObject.BETWEEN,
							ocsp_next_update_begin,
							ocsp_next_update_end);
				else
					filter.addCondition("ocspNextUpdate",
							BusinessObject.LESS_EQUAL,
							ocsp_next_update_end);
			} // if
			else if (null != ocsp_next_update_begin)
				filter.addCondition("ocspNextUpdate",
						BusinessObject.GREATER_EQUAL,
						ocsp_next_update_begin);
			if (null != ocsp_produced_at_end) {
				if (null != ocsp_produced_at_begin)
					filter.addRangeCondition("ocspProducedAt",
							BusinessObject.BETWEEN,
							ocsp_produced_at_begin,
							ocsp_produced_at_end);
				else
					filter.addCondition("ocspProducedAt",
							BusinessObject.LESS_EQUAL,
							ocsp_produced_at_end);
			} // if
			else if (null != ocsp_produced_at_begin)
				filter.addCondition("ocspProducedAt",
						BusinessObject.GREATER_EQUAL,
						ocsp_produced_at_begin);
			if (null != ocsp_revocation_time_end) {
				if (null != ocsp_revocation_time_begin)
					filter.addRangeCondition("ocspRevocationTime",
							BusinessObject.BETWEEN,
							ocsp_revocation_time_begin,
							ocsp_revocation_time_end);
				else
					filter.addCondition("ocspRevocationTime",
							BusinessObject.LESS_EQUAL,
							ocsp_revocation_time_end);
			} // if
			else if (null != ocsp_revocation_time_begin)
				filter.addCondition("ocspRevocationTime",
						BusinessObject.GREATER_EQUAL,
						ocsp_revocation_time_begin);
			filter.setOcspSigAlgId(ocsp_sigalg);
			
			filter.setOcspHashAlgId(ocsp_hashalg);
			filter.setOcspCrtSigAlgId(ocspcrt_sigalg);
			filter.setOcspCrtHashAlgId(ocspcrt_hashalg);

			filter.setCertTspSigAlgId(cert_tspsigalg);
			filter.setCertTspHashAlgId(cert_tsphashalg);
			filter.setCertTspMsgImpAlgId(cert_tspmsgimpalg);
			filter.setOcspTspSigAlgId(ocsp_tspsigalg);
			filter.setOcspTspHashAlgId(ocsp_tsphashalg);
			filter.setOcspTspMsgImpAlgId(ocsp_tspmsgimpalg);

			filter.setOcspRevocationReasonId(ocsp_revocation_reason_id);
			
			filter.setExportable(is_exportable);

			if (null != has_ocsp_resp) {
				// Presence of an OCSP response is checked by the NULL state of its column.
		        List<String> columnlist = new ArrayList<>();
		        columnlist.add("OcspProducedAt");
		        String[] columns = columnlist.toArray(new String[0]);
		        if (has_ocsp_resp.booleanValue())
		        	filter.setNotNullColumns(columns);
		        else
		        	filter.setNullColumns(columns);
			} // if
			if (null != is_ocsp_resp_signed) {
		        List<String> columnlist = new ArrayList<>();
		        columnlist.add("ocspResp");
		        // When both flags carry the same value, OcspProducedAt is repeated in this second
		        // list, so it holds both columns. Example: true and true give NOT NULL on ocspResp
		        // and OcspProducedAt; hasOcspResp=false with isOcspRespSigned=true gives NULL on
		        // OcspProducedAt first, then NOT NULL on ocspResp alone.
		        if (is_ocsp_resp_signed.equals(has_ocsp_resp))
		        	columnlist.add("OcspProducedAt");
		        String[] columns = columnlist.toArray(new String[0]);
		        if (is_ocsp_resp_signed.booleanValue())
		        	filter.setNotNullColumns(columns);
		        else
		        	filter.setNullColumns(columns);
			} // if
	
			// The certificate's own attributes are joined through the row's certSerialNumber and
			// ocspCertIDIssuerId to the same-named key columns of the attribute table.
			for (UsrCrtNameAttr pattern : ref_subj_alt_name_attr_list) {
		        pattern.setSortPrototype(new UsrCrtNameAttr());
		        filter.addNameAttrJoin(pattern,
						new String[] {"certSerialNumber", "ocspCertIDIssuerId"},
						new String[] {"certSerialNumber", "ocspCertIDIssuerId"});
			} // for
			// Base-certificate attributes join the row's baseCertSerialNum and baseOcspCrtIDIssId
			// to the attribute table's key columns. The name is therefore looked up on the
			// certificate referenced as the base.
			for (UsrCrtNameAttr pattern : ref_issuer_alt_name_attr_list) {
		        pattern.setSortPrototype(new UsrCrtNameAttr());
		        filter.addNameAttrJoin(pattern,
						new String[] {"baseCertSerialNum", "baseOcspCrtIDIssId"},
						new String[] {"certSerialNumber", "ocspCertIDIssuerId"});
			} // for

			// An expiry interval on its own is rejected with a 400 unless at least one refers-to
			// flag is true. Both flags are then passed to CryptAlgEvidenceFilter.apply together
			// with the interval, and either bound of the interval may be null.
			if ((null != evidence_expire_end) || (null != evidence_expire_begin)) {
				if (!correspondsToCertificate && !correspondsToOcspResp)
					throw new ApiException("If an evidence value expiration date interval was specified then it also has to be specified whether it refers to the certificate (and its timestamp) or to the OCSP response (and its timestamp) or both of them.", 400);
				CryptAlgEvidenceFilter.apply(filter,
						evidence_expire_begin,
						evidence_expire_end,
						correspondsToCertificate,
						correspondsToOcspResp);
			}

			if (null != order_by) {
				// The trusted CA is sorted by the name column of the joined table.
				String extracted_propname_for_query = "trustedCAId".equalsIgnoreCase(order_by) ? "b.name" : order_by;
				// Example: sortColumn=ocspThisUpdate with sortDirection=desc gives "ocspThisUpdate
				// DESC". sortColumn=trustedCAId with no direction gives "b.name ASC".
				filter.setOrderBy(extracted_propname_for_query + " " + ((ascending) ? "ASC" : "DESC"));
			}

			// Prototype that marks the properties used for sorting.
			final CertOcspResp sort_prototype = new CertOcspResp();
			// The two key properties are set on the prototype on every call, so they stay marked
			// even when omitSortKey leaves no sort column.
			sort_prototype.setCertSerialNumber("");
			sort_prototype.setOcspCertIdIssuerId(Long.valueOf(1L));
			// Only the column names listed here mark a further property, compared
			// case-insensitively. Any other sort column still reaches setOrderBy above but marks
			// nothing here.
			if (null != order_by) {
				if ("certValidNotAfter".equalsIgnoreCase(order_by))
					sort_prototype.setCertValidNotAfter(new Date());
				else if ("certValidNotBefore".equalsIgnoreCase(order_by))
					sort_prototype.setCertValidNotBefore(new Date());
				else if ("trustedCAId".equalsIgnoreCase(order_by)) {
					// Adds the join to TrustedCA on trustedCaId, with a prototype that marks the
					// CA name, which is the column the "b.name" order term set above sorts by.
					final TrustedCA trustedca = new TrustedCA();
					final TrustedCA trustedca_sort_prototype = new TrustedCA();
					trustedca_sort_prototype.setName("");
					trustedca.setSortPrototype(trustedca_sort_prototype);
					filter.addTrustedCaJoin(trustedca, new String[] {"trustedCaId",}, new String[] {"trustedCaId",});
				}
				else if ("ocspCertStatus".equalsIgnoreCase(order_by))
					sort_prototype.setOcspCertStatus(Long.valueOf(1L));
				else if ("ocspThisUpdate".equalsIgnoreCase(order_by))
					sort_prototype.setOcspThisUpdate(new Date());
				else if ("ocspNextUpdate".equalsIgnoreCase(order_by))
					sort_prototype.setOcspNextUpdate(new Date());
				else if ("ocspProducedAt".equalsIgnoreCase(order_by))
					sort_prototype.setOcspProducedAt(new Date());
				else if ("ocspRevocationTime".equalsIgnoreCase(order_by))
					sort_prototype.setOcspRevocationTime(new Date());
				else if ("ocspRevocationReason".equalsIgnoreCase(order_by))
					sort_prototype.setOcspRevocationReasonId(Long.valueOf(1L));
				else if ("isAttribCert".equalsIgnoreCase(order_by))
					sort_prototype.setAttribCert(Boolean.FALSE);
				else if ("baseCertSerialNum".equalsIgnoreCase(order_by))
					sort_prototype.setBaseCertSerialNum("");
			}
			filter.setSortPrototype(sort_prototype);
			return filter;
		}
		catch (ApiException x) {
			// Rethrown unchanged so that 400 errors, such as the one from the evidence interval
			// check, are not wrapped by the generic handler below.
			throw x;
		}
		catch (Exception x) {
			// Any other failure, for example from addCondition or addRangeCondition, is logged and
			// turned into a WorkflowException that carries its message.
			Log.logException(x);
			throw new WorkflowException("Could not assemble the SQL selection to build the filtered list of certificates and OCSP responses: " + x.getMessage());
		}
	}
	
	/**
	 * Parses a specified parameter as a Boolean value, may be null, and corresponding search values are optional.
	 */
	private static Boolean parseOptionalBoolean(final RequestParams params,
												final String name)
	throws ApiException {
		// An absent parameter returns null, so the caller can tell "not requested" apart from
		// false. A present value becomes TRUE only for "true" in any case, and FALSE for anything
		// else, including "1" or an empty string.
		String s = params.getParameter(name);
		if (null != s) {
			try {
				return Boolean.valueOf(s);
			}
			catch (NumberFormatException x) {
				throw new ApiException("Could not parse the specified " + name + " boolean to filter certificates and OCSP responses: " + x.getMessage(), 400);
			}
		}
		else
			return null;
	}
	
	/**
	 * Builds the name attribute search criteria from the list parameters Value, Oid, TypeId and RefersToBaseCert.
	 * Only the entries whose RefersToBaseCert value equals isBaseCert are returned.
	 */
	private static List<UsrCrtNameAttr> buildNameAttributes(final RequestParams params,
															final boolean isBaseCert)
	throws ApiException {
		// A LinkedList keeps the entries in parameter order. When no name parameter is given at
		// all, the empty list adds no joins in the caller.
		final LinkedList<UsrCrtNameAttr> nameattr_list = new LinkedList<>();

		String s = params.getParameter("Value");
		String search_value_list[] = null;
		if (null != s) {
			// Each bracket is stripped on its own, so "[a,b]", "a,b]" and "a,b" all give the same
			// list. The limit -1 keeps empty entries, so "[,x]" splits into "" and "x".
			if (s.startsWith("["))
				s = s.substring(1);
			if (s.endsWith("]"))
				s = s.substring(0, s.length() - 1);
			search_value_list = s.split(",", -1); 
		}
		s = params.getParameter("Oid");
		String search_oid_list[] = null;
		if (null != s) {
			if (s.startsWith("["))
				s = s.substring(1);
			if (s.endsWith("]"))
				s = s.substring(0, s.length() - 1);
			search_oid_list = s.split(",", -1); 
		}
		s = params.getParameter("TypeId");
		String search_typeid_list[] = null;
		if (null != s) {
			if (s.startsWith("["))
					s = s.substring(1);
			if (s.endsWith("]"))
				s = s.substring(0, s.length() - 1);
			search_typeid_list = s.split(",", -1); 
		}
		s = params.getParameter("RefersToBaseCert");
		String search_refersTo_list[] = null;
		if (null != s) {
			if (s.startsWith("["))
				s = s.substring(1);
			if (s.endsWith("]"))
				s = s.substring(0, s.length() - 1);
			search_refersTo_list = s.split(",", -1); 
		}
		// The four parameters are parallel arrays. Either none is given, which yields an empty
		// list, or all four are given with equal lengths; any other shape is rejected with a 400.
		if ((null != search_value_list) ||
			(null != search_oid_list) ||
			(null != search_typeid_list) ||
			(null != search_refersTo_list)) {
			if ((null != search_value_list) &&
				(null != search_oid_list) &&
				(null != search_typeid_list) &&
				(null != search_refersTo_list)) {
				if ((search_value_list.length == search_oid_list.length) &&
					(search_value_list.length == search_typeid_list.length) &&
					(search_value_list.length == search_refersTo_list.length)) {
					// Example: Value=[abc,def], Oid=[,x], TypeId=[1,2],
					// RefersToBaseCert=[false,true]. The call with isBaseCert false yields one
					// entry with type 1, no OID and pattern %ABC%; the true call yields type 2,
					// OID x and %DEF%.
					for (int idx_val = 0; idx_val < search_value_list.length; idx_val++) {
						// parseBoolean treats anything but "true" as false, so an unrecognised
						// flag sends the entry to the certificate's own attributes.
						if (isBaseCert == Boolean.parseBoolean(search_refersTo_list[idx_val])) {
						
							Long typeid = null;
							try {
								// Values are not trimmed: "[1, 2]" gives " 2" as the second entry,
								// which Long.valueOf rejects, resulting in a 400. A bad type ID
								// only fails in the call whose isBaseCert matches that entry's
								// flag.
								typeid = Long.valueOf(search_typeid_list[idx_val]);
							}
							catch (NumberFormatException x) {
								throw new ApiException("Could not parse the specified " + search_typeid_list[idx_val] + " (integer) to filter certificates and OCSP responses: " + x.getMessage(), 400);
							}
							
							String oid = search_oid_list[idx_val];
							// An empty OID slot means no OID restriction. split never yields null
							// entries, so only the empty check takes effect.
							if ((null != oid) && oid.isEmpty())
								oid = null;
							
							String name_value = search_value_list[idx_val];
							// Unlike the OID, a value is mandatory for each selected entry; an
							// empty slot ends the request with a 400.
							if ((null == name_value) || name_value.isEmpty()) {
								throw new ApiException("Missing the parameter " + search_value_list[idx_val] + " (string) to filter certificates and OCSP responses.", 400);
							}
							
							final UsrCrtNameAttr nameattr = new UsrCrtNameAttr();
							
							nameattr.setTypeId(typeid);
							nameattr.setOid(oid);
							
							try {
								// Case-insensitive substring search on the value.
								nameattr.addCondition("value", BusinessObject.LIKE, "%" + name_value.toUpperCase() + "%");
								// Upper-casing the pattern and wrapping the column in UPPER makes
								// both sides compare in the same case.
								nameattr.setColumnFunction("value", BusinessObject.UPPER);
							}
							catch (Exception x) {
								throw new ApiException("The parameter value " + name_value + " (string) to filter certificates and OCSP responses is not valid: " + x.getMessage(), 400);
							}
							nameattr_list.add(nameattr);
							
							Log.debug("Search criterion: Name type = " + typeid + ", OID = " + oid + ", value = " + name_value + " in the " + ((isBaseCert) ? " base certificate of " : "") + "searched certificate.");
						}
					} // for
				} // if
				else
					throw new ApiException("Could not parse the specified values to filter certificates and OCSP responses. One parameter has not enough values.", 400);
			} // if
			else
				throw new ApiException("Could not parse the specified values to filter certificates and OCSP responses. One parameter array is null. ", 400);
		} // if
		return nameattr_list;
	}

	/** The thread of the request, which reports the warnings of its DAOs. */
	protected UserSession getDaoConfig() {
		// The session returned by the inherited getConnection serves as the DAO configuration
		// handed to the CertOcspRespRepository.
		return getConnection();
	}

	/** Parses a date parameter: yyyy-MM-dd or yyyy-MM-ddTHH:mm:ss. */
	protected static Date parseDate(String s) throws ParseException {
		// A value longer than ten characters selects the date-time pattern; a date-only value
		// parses as midnight in the JVM default time zone. Non-lenient parsing rejects
		// out-of-range fields such as month 13 with a ParseException. A fresh formatter per call
		// means no SimpleDateFormat, which is not thread-safe, is shared across requests.
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd");
		format.setLenient(false);
		return format.parse(s);
	}

	/** The column to sort by: the parameter sortColumn, else the default. */
	protected String getSortColumn(String defaultColumn) {
		String column = getRequest().getStringParameter("sortColumn");
		// Example: with no sortColumn parameter and default "certSerialNumber", the result is
		// "certSerialNumber". A given value is passed through without any check against known
		// columns.
		return null != column ? column : defaultColumn;
	}

	/** The parameter sortDirection (ASC or DESC); null when it is missing. */
	protected String getSortDirection() {
		return getRequest().getStringParameter("sortDirection");
	}

	/** False only for DESC, in any case. */
	protected static boolean isAscending(String direction) {
		// Example: "desc" and "DESC" give false, while "ASC", any other text and null give true,
		// since equalsIgnoreCase(null) returns false.
		return !"DESC".equalsIgnoreCase(direction);
	}
}
