/*
 * Serves read-only FIDO authenticator metadata: a GET with two path segments looks up one entry by
 * a kind of identifier and its value, and any other GET lists the entries of the loaded metadata,
 * optionally filtered by query parameters. processGet leaves its outcome in the shared result map,
 * under "metadata" (an entry, or Boolean.FALSE when none is found) or under "metadatalist", and
 * buildOutput later reads that key to choose the not-found, details or list page. Access needs the
 * getFidoMetaData permission, except that the owner of a credential may read it through the
 * Credential path. POST and PUT are refused.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.FidoCredential;
import welroren.secsignerext.HttpConnection;
import welroren.secsignerext.Log;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.RequestParams;
import welroren.secsignerext.RequestPath;
import welroren.secsignerext.ServiceFactory;

public class FidoMetadataHandler extends BaseRestHandler
{
	public FidoMetadataHandler(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
			ServiceFactory serviceFactory)
	{
		super(connection, params, path, orgId, serviceFactory);
	}

	@Override
	protected Set<Integer> getResultSet()
	{
		return SUPPORTED_IDS;
	}

	@Override
	protected void processGet(RequestContext authorizeContext, Connection con) throws SQLException, HttpException, ServiceException
	{
		// The credential loaded in the first block is reused by the Credential branch of the
		// lookup further down, so the two blocks must keep this order.
		FidoCredential fidoCredential = null;
		boolean allowGetFidoMetaData = false;
		// Only the Credential/{id} form can grant access without the permission; every other
		// request reaches the check below with allowGetFidoMetaData still false.
		if (hasPathSegment() && getPathSegmentCount() == 2)
		{
			if ("Credential".equalsIgnoreCase(getPathSegment(0)))
			{
				final Long fidoCredentialId = getPathSegmentAsLong(1);
				fidoCredential = new FidoCredentialLoader(authorizeContext, getDbConfig()).findById(fidoCredentialId, con);
				// A missing credential ends the request with the not-found marker before any
				// permission check is made, so buildOutput renders the not-found page.
				if (fidoCredential == null)
				{
					Log.warn("Can't find meta data");
					result.put("metadata", Boolean.FALSE);
					return;
				}
				// the owner of the credential may always read its meta data
				if (SessionContext.getUserId() != null && fidoCredential.getOwnerId().equals(loadUser(SessionContext.getUserId(), true, authorizeContext, con).getId()))
				{
					allowGetFidoMetaData = true;
				}
			}
		}
		// Owners skip this check. Everyone else needs the getFidoMetaData permission or gets a
		// 403, including non-owners who use the Credential path.
		if (!allowGetFidoMetaData && !SessionContext.checkPermission("welroren.secsignid.rest.v2.FIDOMetaData.getFidoMetaData", authorizeContext, con))
		{
			final String err = "User '" + SessionContext.getUserName() + "' is not allowed to get FIDO meta data info.";
			throw new ServiceException(err, 403);
		}

		// With two segments, segment 0 names the kind of identifier (compared ignoring case) and
		// segment 1 is the value, e.g. AAGUID/{aaguid}; the Credential kind instead looks up the
		// attestation key id of the credential loaded above.
		if (hasPathSegment() && getPathSegmentCount() == 2)
		{
			try
			{
				JsonObject metadata = null;
				if ("AAGUID".equalsIgnoreCase(getPathSegment(0)))
				{
					metadata = FidoMetadataService.findByAaguid(getPathSegment(1), false, con);
				}
				else if ("AAID".equalsIgnoreCase(getPathSegment(0)))
				{
					metadata = FidoMetadataService.findByAaid(getPathSegment(1), false, con);
				}
				else if ("AttestationCertificateKeyIdentifier".equalsIgnoreCase(getPathSegment(0)))
				{
					metadata = FidoMetadataService.findByAttestationKeyId(getPathSegment(1), false, con);
				}
				else if ("Credential".equalsIgnoreCase(getPathSegment(0)))
				{
					// A credential with no attestation key id leaves metadata null, so the result
					// is the not-found marker rather than an error.
					if (fidoCredential != null && fidoCredential.getAttestationKeyId() != null)
					{
						metadata = FidoMetadataService.findByAttestationKeyId(fidoCredential.getAttestationKeyId(), false, con);
					}
				}
				else
				{
					// An unknown kind throws 400 here; the catch below logs this and rethrows it
					// as the same 400.
					throw new ServiceException("Wrong Parameter", 400);
				}
				if (metadata != null)
				{
					result.put("metadata", new FidoMetadataEntry(metadata));
				}
				else
				{
					Log.warn("Can't find meta data");
					result.put("metadata", Boolean.FALSE);
				}
			}
			catch (Exception e)
			{
				// Any exception from the lookups or from building the FidoMetadataEntry is logged
				// and reported as 400 Wrong Parameter, whatever its cause.
				Log.error(e);
				throw new ServiceException("Wrong Parameter", 400);
			}
		}
		else
		{
			if (!SessionContext.checkPermission("welroren.secsignid.rest.v2.FIDOMetaData.getFidoMetaData", authorizeContext, con))
			{
				final String err = "User '" + SessionContext.getUserName() + "' is not allowed to get FIDO meta data info.";
				throw new ServiceException(err, 403);
			}

			// Each query parameter is optional, and a null value means that criterion is not
			// applied.
			final String name = getParameter(new String[] { "name" });
			final String protocol = getParameter(new String[] { "protocol" });
			final String uvm = getParameter(new String[] { "uvm" });
			final String extension = getParameter(new String[] { "extension" });
			final String biometricEnrollment = getParameter(new String[] { "supports-biometric-enrollment" });
			final String credManagement = getParameter(new String[] { "supports-credential-management" });
			final String builtInUserVerification = getParameter(new String[] { "supports-built-in-user-verification" });
			final String certified = getParameter(new String[] { "certified" });
			final Map<String, Object> metaDataList = new HashMap<>();
			try
			{
				final JsonObject fidoMetadata = FidoMetadataService.loadMetadata(con);
				if (fidoMetadata != null)
				{
					final JsonArray entries = fidoMetadata.getJsonArray("entries");
					boolean filter = false;
					// filter stays false only when all eight parameters are absent. In that case
					// every entry is listed, and no FidoMetadataEntry is built for it.
					if (!(certified == null && name == null && protocol == null && uvm == null && extension == null && biometricEnrollment == null && credManagement == null && builtInUserVerification == null))
					{
						filter = true;
					}
					// Each entry that passes every given criterion is stored under its array index
					// as a string key, e.g. "0", "5". Skipped entries leave gaps in these keys.
					for (int i = 0; i < entries.length(); i++)
					{
						String description = null;
						String identifier = null;
						String identifierUrlEncoded = null;
						if (filter)
						{
							final FidoMetadataEntry metadata = new FidoMetadataEntry(entries.getJsonObject(i));
							FidoMetadataStatement metaDataStatement = metadata.getStatement();
							// Protocol, biometric enrollment, credential management and built-in
							// user verification must equal the statement's value ignoring case.
							// uvm and extension only need to occur, ignoring case, inside the
							// statement's text.
							if (protocol != null && !protocol.equalsIgnoreCase(metaDataStatement.getProtocolFamily()))
							{
								continue;
							}
							if (uvm != null && !metaDataStatement.getUserVerificationDetails().toLowerCase().contains(uvm.toLowerCase()))
							{
								continue;
							}
							if (extension != null && !metaDataStatement.getExtensions().toLowerCase().contains(extension.toLowerCase()))
							{
								continue;
							}
							if (biometricEnrollment != null && !biometricEnrollment.equalsIgnoreCase(metaDataStatement.getBioEnroll()))
							{
								continue;
							}
							if (credManagement != null && !credManagement.equalsIgnoreCase(metaDataStatement.getCredMgmt()))
							{
								continue;
							}
							if (builtInUserVerification != null && !builtInUserVerification.equalsIgnoreCase(metaDataStatement.getUv()))
							{
								continue;
							}
							// certified names one level, e.g. certified=l2 keeps only entries
							// whose isCertifiedL2 is true and "any" keeps entries whose
							// isCertified is true. A value matching none of the listed names
							// rejects nothing.
							if (certified != null)
							{
								if (certified.equalsIgnoreCase("any") && !metadata.isCertified()
										|| certified.equalsIgnoreCase("l1") && !metadata.isCertifiedL1()
										|| certified.equalsIgnoreCase("l1plus") && !metadata.isCertifiedL1Plus()
										|| certified.equalsIgnoreCase("l2") && !metadata.isCertifiedL2()
										|| certified.equalsIgnoreCase("l2plus") && !metadata.isCertifiedL2Plus()
										|| certified.equalsIgnoreCase("l3") && !metadata.isCertifiedL3()
										|| certified.equalsIgnoreCase("l3plus") && !metadata.isCertifiedL3Plus())
								{
									continue;
								}
							}
							// found starts true, meaning the entry is skipped. It is cleared when
							// the name occurs case-sensitively in the first present identifier
							// (aaid, else aaguid, else the key-identifier list as text) or occurs
							// ignoring case in the description.
							if (name != null)
							{
								boolean found = true;
								final JsonObject entry = entries.getJsonObject(i);
								if (entry.has("aaid"))
								{
									if (entry.getString("aaid").contains(name))
									{
										found = false;
									}
								}
								else if (entry.has("aaguid"))
								{
									if (entry.getString("aaguid").contains(name))
									{
										found = false;
									}
								}
								else if (entry.has("attestationCertificateKeyIdentifiers"))
								{
									if (entry.getJsonArray("attestationCertificateKeyIdentifiers").asList().toString().contains(name))
									{
										found = false;
									}
								}
								if (entry.getJsonObject("metadataStatement").getString("description").toLowerCase().contains(name.toLowerCase()))
								{
									found = false;
								}
								if (found)
								{
									continue;
								}
							}
						}
						// The identifier is taken from aaid, else aaguid, else the key-identifier
						// list, and stays null if none is present. identifierUrlEncoded is the
						// path for the single-entry GET: an aaid "AB#1" gives "AAID/AB%231", and
						// only the first key identifier is used in the path.
						final JsonObject entry = entries.getJsonObject(i);
						if (entry.has("aaid"))
						{
							identifier = entry.getString("aaid");
							identifierUrlEncoded = "AAID/" + identifier.replace("#", "%23");
						}
						else if (entry.has("aaguid"))
						{
							identifier = entry.getString("aaguid");
							identifierUrlEncoded = "AAGUID/" + identifier;
						}
						else if (entry.has("attestationCertificateKeyIdentifiers"))
						{
							identifier = entry.getJsonArray("attestationCertificateKeyIdentifiers").asList().toString();
							identifierUrlEncoded = "AttestationCertificateKeyIdentifier/" + entry.getJsonArray("attestationCertificateKeyIdentifiers").asList().get(0);
						}
						description = entry.getJsonObject("metadataStatement").getString("description");
						final Map<String, Object> m = new HashMap<>();
						m.put("identifier", identifier);
						m.put("identifierUrlEncoded", identifierUrlEncoded);
						m.put("description", description);
						metaDataList.put(String.valueOf(i), m);
					}
					// The count is taken before the two summary keys are added, so it equals the
					// number of entries listed; resultListMaxLen repeats that same value.
					metaDataList.put("overallResultCount", String.valueOf(metaDataList.size()));
					metaDataList.put("resultListMaxLen", metaDataList.get("overallResultCount"));
					// The header counts every entry in the loaded metadata, not only the filtered
					// ones, and quotes the metadata's "no" field.
					String legalHeader = "Meta data for " + fidoMetadata.getJsonArray("entries").length() + " FIDO devices (MDS Version 3 No " + fidoMetadata.getString("no") + ").";
					if (fidoMetadata.has("legalHeader"))
					{
						legalHeader += " " + fidoMetadata.getString("legalHeader");
					}
					metaDataList.put("legalheader", legalHeader);
				}
			}
			catch (Exception e)
			{
				// On failure, the error is logged and the request fails. If no metadata is loaded,
				// the list is empty.
				Log.error(e);
				throw new ServiceException("Can't load FIDO meta data", 500);
			}
			result.put("metadatalist", metaDataList);
		}
	}

	/**
	 * Renders what processGet left in result: the Boolean marker gives the not-found template, a
	 * FidoMetadataEntry fills the details template, and a metadatalist goes to renderPage. The
	 * method returns null when neither key is present.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public StringBuilder buildOutput()
	{
		if (result.containsKey("metadata"))
		{
			final Object o = result.get("metadata");
			if (o instanceof Boolean)
			{
				return loadTemplate("pattern/pattern_fido_metadata_notfound.html");
			}
			else
			{
				final FidoMetadataEntry metadata = (FidoMetadataEntry) o;
				final FidoMetadataStatement metaDataStatement = metadata.getStatement();
				final StringBuilder pattern = loadTemplate("pattern/pattern_fido_metadata_details.html");
				final Map<String, String> mapPlaceholder = new HashMap<>();
				mapPlaceholder.put("%aaid%", metaDataStatement.getAaid());
				mapPlaceholder.put("%aaguid%", metaDataStatement.getAaguid());
				mapPlaceholder.put("%attestationCertificateKeyIdentifiers%", metaDataStatement.getAttestationCertificateKeyIdentifiers());
				mapPlaceholder.put("%description%", metaDataStatement.getDescription());
				mapPlaceholder.put("%protocolFamily%", metaDataStatement.getProtocolFamily().toUpperCase());
				mapPlaceholder.put("%authenticatorVersion%", metaDataStatement.getAuthenticatorVersion());
				mapPlaceholder.put("%authenticationAlgorithms%", metaDataStatement.getAuthenticationAlgorithms());
				mapPlaceholder.put("%publicKeyAlgAndEncodings%", metaDataStatement.getPublicKeyAlgAndEncodings());
				mapPlaceholder.put("%attestationTypes%", metaDataStatement.getAttestationTypes());
				mapPlaceholder.put("%keyProtection%", metaDataStatement.getKeyProtection());
				mapPlaceholder.put("%matcherProtection%", metaDataStatement.getMatcherProtection());
				mapPlaceholder.put("%cryptoStrength%", metaDataStatement.getCryptoStrength());
				mapPlaceholder.put("%attachmentHint%", metaDataStatement.getAttachmentHint());
				mapPlaceholder.put("%icon%", metaDataStatement.getIcon());
				// userVerificationDetails is the only value passed through escapeNewlines before
				// it is placed into the template.
				mapPlaceholder.put("%userVerificationDetails%", HtmlTemplateUtils.escapeNewlines(metaDataStatement.getUserVerificationDetails()));
				mapPlaceholder.put("%isKeyRestricted%", metaDataStatement.getKeyRestricted());
				mapPlaceholder.put("%isFreshUserVerificationRequired%", metaDataStatement.getFreshUserVerificationRequired());
				mapPlaceholder.put("%tc%", metaDataStatement.getTc());
				mapPlaceholder.put("%authenticatorGetInfo%", metaDataStatement.getAuthenticatorGetInfo());
				mapPlaceholder.put("%transports%", metaDataStatement.getTransports());
				mapPlaceholder.put("%extensions%", metaDataStatement.getExtensions());
				mapPlaceholder.put("%firmwareVersion%", metaDataStatement.getFirmwareVersion());
				mapPlaceholder.put("%versions%", metaDataStatement.getVersions());
				mapPlaceholder.put("%minPINLength%", metaDataStatement.getMinPinLength());
				mapPlaceholder.put("%pinUvAuthProtocols%", metaDataStatement.getPinUvAuthProtocols());
				mapPlaceholder.put("%certifications%", metaDataStatement.getCertifications());
				mapPlaceholder.put("%remainingDiscoverableCredentials%", metaDataStatement.getRemainingDiscoverableCredentials());
				mapPlaceholder.put("%rk%", metaDataStatement.getRk());
				mapPlaceholder.put("%plat%", metaDataStatement.getPlat());
				mapPlaceholder.put("%clientPin%", metaDataStatement.getClientPin());
				mapPlaceholder.put("%up%", metaDataStatement.getUp());
				mapPlaceholder.put("%uv%", metaDataStatement.getUv());
				mapPlaceholder.put("%largeBlobs%", metaDataStatement.getLargeBlobs());
				mapPlaceholder.put("%ep%", metaDataStatement.getEp());
				mapPlaceholder.put("%bioEnroll%", metaDataStatement.getBioEnroll());
				mapPlaceholder.put("%authnrCfg%", metaDataStatement.getAuthnrCfg());
				mapPlaceholder.put("%credMgmt%", metaDataStatement.getCredMgmt());
				mapPlaceholder.put("%setMinPINLength%", metaDataStatement.getSetMinPinLength());
				mapPlaceholder.put("%alwaysUv%", metaDataStatement.getAlwaysUv());
				mapPlaceholder.put("%rogueListURL%", metadata.getRogueListUrl());
				mapPlaceholder.put("%rogueListHash%", metadata.getRogueListHash());
				HtmlTemplateUtils.replacePlaceholders(pattern, mapPlaceholder, false);

				// The status reports are sorted in place by their natural ordering and rendered
				// each from a fresh template copy. The %statusReport% number is the report's
				// position after sorting.
				final StringBuilder statusReportsPart = new StringBuilder();
				final List<StatusReport> allStatusReports = metadata.getStatusReports();
				Collections.sort(allStatusReports);
				for (int i = 0; i < allStatusReports.size(); i++)
				{
					final StringBuilder statusReport = loadTemplate("pattern/pattern_fido_metadata_statusreport.html");
					final StatusReport report = allStatusReports.get(i);
					final Map<String, String> statusReportMap = new HashMap<>();
					statusReportMap.put("%statusReport%", String.valueOf(i));
					statusReportMap.put("%authenticatorStatus%", report.getAuthenticatorStatus());
					statusReportMap.put("%effectiveDate%", report.getEffectiveDate());
					statusReportMap.put("%authenticatorVersion%", report.getAuthenticatorVersion());
					statusReportMap.put("%certificate%", report.getCertificate());
					statusReportMap.put("%url%", report.getUrl());
					statusReportMap.put("%certificationDescriptor%", report.getCertificationDescriptor());
					statusReportMap.put("%certificateNumber%", report.getCertificateNumber());
					statusReportMap.put("%certificationPolicyVersion%", report.getCertificationPolicyVersion());
					statusReportMap.put("%certificationRequirementsVersion%", report.getCertificationRequirementsVersion());
					HtmlTemplateUtils.replaceAll(statusReport, statusReportMap);
					statusReportsPart.append(statusReport);
				}
				// The joined fragments replace the single %statusReports% placeholder of the
				// details page.
				HtmlTemplateUtils.replacePlaceholders(pattern, Collections.<String, String>singletonMap("%statusReports%", statusReportsPart.toString()), false);

				final StringBuilder biometricStatusReportsPart = new StringBuilder();
				final List<BiometricStatusReport> allBiometricStatusReports = metadata.getBiometricStatusReports();
				// A null biometric list leaves the part empty, so %biometricStatusReports% is
				// replaced by an empty string. Biometric reports keep the order in which they are
				// returned and are not sorted.
				if (allBiometricStatusReports != null)
				{
					for (int i = 0; i < allBiometricStatusReports.size(); i++)
					{
						final StringBuilder biometricStatusReport = loadTemplate("pattern/pattern_fido_metadata_biometricstatusreport.html");
						final BiometricStatusReport report = allBiometricStatusReports.get(i);
						final Map<String, String> biometricStatusReportMap = new HashMap<>();
						biometricStatusReportMap.put("%statusReport%", String.valueOf(i));
						biometricStatusReportMap.put("%certLevel%", report.getCertLevel());
						biometricStatusReportMap.put("%effectiveDate%", report.getEffectiveDate());
						biometricStatusReportMap.put("%modality%", report.getModality());
						biometricStatusReportMap.put("%certificationDescriptor%", report.getCertificationDescriptor());
						biometricStatusReportMap.put("%certificateNumber%", report.getCertificateNumber());
						biometricStatusReportMap.put("%certificationPolicyVersion%", report.getCertificationPolicyVersion());
						biometricStatusReportMap.put("%certificationRequirementsVersion%", report.getCertificationRequirementsVersion());
						HtmlTemplateUtils.replaceAll(biometricStatusReport, biometricStatusReportMap);
						biometricStatusReportsPart.append(biometricStatusReport);
					}
				}
				HtmlTemplateUtils.replacePlaceholders(pattern, Collections.<String, String>singletonMap("%biometricStatusReports%", biometricStatusReportsPart.toString()), false);

				HtmlTemplateUtils.replacePlaceholders(pattern, mapPlaceholder, false);
				return pattern;
			}
		}
		else if (result.containsKey("metadatalist"))
		{
			final Map<String, Object> m = (Map<String, Object>) result.get("metadatalist");
			return renderPage(m, "fido_metadata", true);
		}
		return null;
	}

	/**
	 * Metadata is read-only here, so POST and PUT both throw method not allowed.
	 */
	@Override
	protected void processPost(RequestContext authorizeContext, Connection con) throws ServiceException
	{
		throw methodNotAllowed();
	}

	@Override
	protected void rejectPut(RequestContext authorizeContext, Connection con) throws ServiceException
	{
		throw methodNotAllowed();
	}

}
