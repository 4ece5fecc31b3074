package welroren.secsignerext;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

public class OidcRequestHandler extends RequestCodeResolver {

	
	public OidcRequestHandler(HttpConnection connection,
			RequestParams params, RequestPath urlParser, Long orgId, ServiceFactory serviceFactory) {
		super(connection, params, urlParser, orgId, serviceFactory);
	}

	@Override
	protected void processRequest() {
		handleRequest();
	}

	/** Main entry point of an OIDC request. */
	private final void handleRequest() {
		
		RequestContext ctx = RequestContext.getInstance();
	
		// check the license
		if (ctx.getLicense().isOidcIdpEnabled()) {
			// retrieve a SecPKI data base connection
			Connection dbs = null;
			try {
				// get a data base connection
				dbs = ctx.getDatabase("secpkidb").getConnection();
				// enable transaction control: NO auto commit!
				dbs.setAutoCommit(false);
				// dispatch the request
				dispatchRequest(dbs);
				// commit the changes in the data base
				dbs.commit();
			} catch (Exception ex) {
				Log.stackTrace(ex);
				Log.error("Rollback SecPKI's data base during an OpenID Connect request due to: "+ex.getMessage());
				try {
					ctx.getDbUtil().rollback(dbs, ex);
				} catch (SQLException sqlEx) {
					Log.stackTrace(sqlEx);
					Log.error("Rollback SecPKI's data base during a OpenID Connect request failed due to: "+sqlEx.getMessage());
				}
				Log.error("OpenID Connect request failed: "+ex.getMessage());
			} finally {
				// return the connection to the pool
				ctx.getDatabase("secpkidb").release(dbs);
			} 
			
		}
		else {
			Log.error("The ability to provide a OIDC IdP is not enabled in the license file.");
		}
	}
	
	/** Dispatch an OID Connect servlet request. */
	private final void dispatchRequest(Connection dbs) {
		// Get the URL path
		if (requestPath.isTokenEndpoint()) {
			// OpenId Connect Token Endpoint
			handleTokenRequest(dbs);
		}
		else if (requestPath.isUserInfoEndpoint()) {
			// OpenId Core, UserInfo Endpoint
			handleUserInfoRequest(dbs);
		}
		else if (requestPath.isDiscoveryEndpoint()) {
			// OpenId Connect Discovery Document of this OpenId Provider.
			sendDiscoveryDocument();
		}
		else if (requestPath.isJwksEndpoint()) {
			// get the JSON Web Key Set of this web server
			sendJwksDocument();
		}
		else if (requestPath.isIntrospectionEndpoint()) {
			// OAuth 2.0 Token Introspection
			handleTokenIntrospection();
		}
		else if (requestPath.isEndSessionEndpoint()) {
			// OpenId Connect RP-Initiated Logout 1.0
			handleEndSession();
		}
		else {
			// this is an OIDC authentication request for the SecSign ID Login Dashboard
			handleAuthorizeEndpoint(dbs);
		}
	}
	
	
	// ------- OIDC AUTHORIZATION ENDPOINT -------
	
	/** This method handles the authorization request and the authorize-done and authorize-cancel calls. */
	private final void handleAuthorizeEndpoint(Connection dbs) {
		RequestParams params = getRequestParams();
		try {
			if (this.requestPath.isAuthorizeRequest()) {
				// fetch the required parameters
				String state = params.getParameter("state");
				String client_id = params.getParameter("client_id");
				if (null==client_id) {
					throw new OAuthRequestException(
						"OpenID Connect Authorization Code Flow's Authentication Request is missing the 'clientId' parameter.",
						1, null, state
					);
				}
				// find the configured OIDC client
				OidcClientDao clientDao = new OidcClientDao(RequestContext.getInstance(), null);
				OidcClient client;
				try {
					client = clientDao.findByClientId(client_id, dbs);
				} catch (Exception ex) {
					Log.stackTrace(ex);
					throw new OAuthRequestException(
						"Could not find a configured OpenID Connect client having the 'clientId' '"+client_id+"'.",
						2, null, state
					);
				}
				String redirect_uri = params.getParameter("redirect_uri");
				if (null==redirect_uri) {
					throw new OAuthRequestException(
						"OpenID Connect Authorization Code Flow's Authentication Request is missing the 'redirect_uri' parameter.",
						1, null, state
					);
				}
				// the redirect URI must match the configured one
				String allowedRedirectUri = client.getRedirectUri();
				if (null==allowedRedirectUri) {
					throw new OAuthRequestException(
						"OpenID Connect Authorization Code Flow's Authentication Request cannot be processed since no allowed 'redirect_uri' was configured in the database for he 'clientId' '"
						+client_id+"'.",
						6, null, state
					);
				}
				if (!allowedRedirectUri.equals(redirect_uri)) {
					throw new OAuthRequestException(
						"OpenID Connect Authorization Code Flow's Authentication Request's 'redirect_uri' '"
						+redirect_uri+"' does not match the allowed redirect URI '"+allowedRedirectUri+"' configured in the dashboard.",
						1, null, state
					);
				}
				Log.notice("Received an OpenID Connect authorization request for the 'clientId' '"+client_id
						+"'. The configured redirect_uri is '"+redirect_uri+"'.");
				// the scope must contain 'openid'
				String scope = params.getParameter("scope");
				if (null==scope) {
					throw new OAuthRequestException(
						"OpenID Connect Authorization Code Flow's Authentication Request is missing the 'scope' parameter.",
						5, redirect_uri, state
					);
				}
				Log.debug("Scope of OpenID-authorize call: "+scope);
				String[] scopes = StringUtil.split(scope, ' ');
				boolean hasOpenIdScope = false;
				for (String scopeValue : scopes) {
					if (scopeValue.equals("openid")) {
						hasOpenIdScope = true;
						break;
					}
				}
				if (!hasOpenIdScope) {
					throw new OAuthRequestException(
						"OpenID Connect Authorization Code Flow's Authentication Request's 'scope' parameter must contain the value 'openid'. Scope was '"
						+scope+"'.",
						5, redirect_uri, state
					);
				}
				// only the Authorization Code Flow is supported
				String response_type = params.getParameter("response_type");
				if (null==response_type) {
					throw new OAuthRequestException(
						"OpenID Connect Authorization Code Flow's Authentication Request is missing the 'response_type' parameter.",
						1, redirect_uri, state
					);
				}
				if (!response_type.equals("code")) {
					throw new OAuthRequestException(
						"OpenID Connect Authorization Code Flow's Authentication Request's 'response_type' parameter must have the value 'code' not '"
						+response_type+"'.",
						4, redirect_uri, state
					);
				}
				String login_hint = params.getParameter("login_hint");
				String nonce = params.getParameter("nonce");
				Log.debug("Check for existing (Dashboard)Session");
				ServiceFactory session = getSession();
				if (session == null) {
					// create a new session for the OIDC request
					try {
						Log.debug("Creating a new session with an OpenID connection.");
						((OidcSession) createSession(null, null, 2, true)).initOidcRequest(login_hint, nonce, client, state);
					} catch (ApiException ex) {
						Log.stackTrace(ex);
						throw new OAuthRequestException(
							"OpenID Connect Authorization Code Flow's Authentication Request failed to create a session.",
							6, redirect_uri, state
						);
					} catch (Exception ex) {
						Log.stackTrace(ex);
						throw new OAuthRequestException(
							"OpenID Connect Authorization Code Flow's Authentication Request failed to create a session due to '"
							+ex.getMessage()+"'.",
							6, redirect_uri, state
						);
					}
				}
				else {
					// an existing session may be used for single sign-on
					Log.debug("(Dashboard)Session exists, will try SSO");
					OidcClientAccessDao accessDao = new OidcClientAccessDao(RequestContext.getInstance(), null);
					try {
						if (!accessDao.isLoginAllowed(client.getId().longValue(), session.getUserName(), getAccessContext(), dbs)) {
							throw new OAuthRequestException(
								"The SecSign ID '"+session.getUserName()
								+"' is not allowed to have an OAuth authorization code generated for a log-in at the OIDC client with ID "
								+client.getId()+".",
								3
							);
						}
					} catch (WorkflowException ex) {
						throw new OAuthRequestException(
							"Could not check in the database if the SecSign ID '"+session.getUserName()
							+"' is allowed to have an OAuth authorization code generated for a log-in at the OIDC client with ID "
							+client.getId()+".",
							3
						);
					}
				}
				// continue with the log-in page
				try {
					sendRedirect("/rest/login/v1/OIDC?"+requestPath.getQuery(), HttpURLConnection.HTTP_SEE_OTHER, (List) null);
					return;
				} catch (IOException ex) {
					Log.stackTrace(ex);
					sendErrorPage("Server Error on OIDC Login!", ex, dbs);
					return;
				}
			}
			else if (this.requestPath.isAuthorizeDone()) {
				Log.debug("Processing an OpenID-authorize-done call.");
				ServiceFactory session = getSession();
				if (session == null) {
					throw new OAuthRequestException("OpenID Connect authorize done request did not find the session.", 6);
				}
				OidcSession oidcSession = (OidcSession) session;
				OidcClient client = oidcSession.getOidcClient();
				if (client == null) {
					throw new OAuthRequestException("OpenID Connect authorize done request did not find the OIDC client object.", 6);
				}
				AuthenticationSession authSession = oidcSession.getAuthenticationSession();
				if (authSession == null) {
					throw new OAuthRequestException(
						"OpenID Connect authorize done request did not find the authentication session.",
						6, client.getRedirectUri(), oidcSession.getState()
					);
				}
				// check the state of the SecSign ID authentication session
				int authState = authSession.getState();
				if (authState == 2 || authState == 4 || authState == 6) {
					throw new OAuthRequestException(
						"The user denied or canceled the SecSign ID log-in or it expired.",
						3, client.getRedirectUri(), oidcSession.getState()
					);
				}
				if (authState != 3) {
					throw new OAuthRequestException(
						"OpenID Connect authorize done request called too early. The user did not complete the SecSign ID log-in yet.",
						6, client.getRedirectUri(), oidcSession.getState()
					);
				}
				redirectWithAuthCode(oidcSession, dbs);
			}
			else if (this.requestPath.isAuthorizeCancel()) {
				Log.debug("Processing an OpenID-authorize-cancel call.");
				ServiceFactory session = getSession();
				if (session == null) {
					throw new OAuthRequestException("OpenID Connect onboarding- or authorize-done request did not find the session.", 6);
				}
				OidcSession oidcSession = (OidcSession) session;
				OidcClient client = oidcSession.getOidcClient();
				if (client == null) {
					throw new OAuthRequestException("OpenID Connect onboarding done request did not find the OIDC client object.", 6);
				}
				AuthenticationSession authSession = oidcSession.getAuthenticationSession();
				if (authSession == null) {
					throw new OAuthRequestException(
						"OpenID Connect authorize done request did not find the authentication session.",
						6, client.getRedirectUri(), oidcSession.getState()
					);
				}
				Log.info("OpenID Connect Authorization Code Flow session canceled by the browser.");
				// cancel the SecSign ID authentication session
				InetAddress address = getClientAddress();
				AuthenticationService authService = getAuthenticationService();
				try {
					authService.cancelSession(authSession.getId(), address, "OAuth", oidcSession.getSessionInfo(), dbs);
				} catch (Exception ex) {
					Log.stackTrace(ex);
					throw new OAuthRequestException(
						"OpenID Connect Authorization Code Flow's Authentication Request failed to check the SecSign ID authentication session state for session='"
						+oidcSession+"'.",
						6
					);
				}
				oidcSession.clearAuthenticationSession();
				throw new OAuthRequestException(
					"OpenID Connect Authorization Code Flow's Authentication Request canceled by the browser.",
					3, client.getRedirectUri(), oidcSession.getState()
				);
			}
			else {
				throw new OAuthRequestException("Unknown OpenID Connect URL called: "+this.requestPath, 1);
			}
		} catch (OAuthRequestException ex) {
			Log.stackTrace(ex);
			Log.error("OAuth error: "+ex.getMessage());
			if (ex.hasRedirect()) {
				// return the error to the redirect URI
				List headers = new LinkedList<>();
				headers.add(OidcSession.getCacheControlHeader());
				try {
					sendRedirect(ex.getRedirectUrl(), HttpURLConnection.HTTP_SEE_OTHER, headers);
				} catch (IOException ioEx) {
					Log.stackTrace(ioEx);
					Log.error("Could not return a HTTP redirect with an error message about an OAuth request to the user: "
							+ioEx.getMessage());
				}
			}
			else if (ex.getMessage().contains("is not allowed to have an OAuth authorization code generated")) {
				sendErrorPage(ex.getMessage(), ex, dbs);
			}
			else {
				sendErrorPage(Messages.get(50005001), ex, dbs);
			}
		}
	}
	
	/** Redirects the browser to the client with the authorization code. */
	private final void redirectWithAuthCode(OidcSession oidcSession, Connection dbs) throws OAuthRequestException {
		List headers = new LinkedList<>();
		headers.add(OidcSession.getCacheControlHeader());
		try {
			sendRedirect(createAuthCodeRedirectUrl(oidcSession, dbs), HttpURLConnection.HTTP_MOVED_TEMP, headers);
			return;
		} catch (IOException ex) {
			Log.stackTrace(ex);
			throw new OAuthRequestException(
				"OpenID Connect Authorization Code Flow's Authentication Request failed to redirect the browser with the auth code for session='"
				+oidcSession.getSessionId()+"'.",
				6
			);
		}
	}
	
	
	// ------- OIDC TOKEN ENDPOINT -------
	
	/** This method handles the access token request. */
	private final void handleTokenRequest(Connection dbs) {
		// holds the new access token and refresh token
		byte[] rndBuf;
		String access_token, refresh_token;
		AccessTokenInfo tokenInfo;
		
		RequestParams params = getRequestParams();
		RequestContext ctx = RequestContext.getInstance();
		try {
			
			// obtain a OAuth token
			String client_id = params.getUsername();
			String client_secret = params.getPassword();
			Long userID = null;
			if (client_id==null) {
				// admin- or user Authorization not used, then ...
				// fetch the required parameters
				client_id = params.getParameter("client_id");
				client_secret = params.getParameter("client_secret");
				if ((null==client_id) || (null==client_secret)) {
					// no valid authorization
					throw new OAuthRequestException(
						"OAuth Access Token request denied since neither HTTP basic authentication nor client_id and client_secret were found in the request.", 
						2
					);						
				}
				// check the authorization and get the user ID if available
				try {
					userID = authenticateClient(client_id, client_secret, false);
				} catch (WorkflowException ex) {				
					// no valid authorization
					throw new OAuthRequestException(
						"OAuth Access Token request denied since client_id or client_secret found in the OAuth Access Token request body are invalid.", 
						2
					);
				}
				// ok
				if (userID!=null) client_id = null;			
			}
			// initialize the Authorization Code Manager
			TokenIssuer accessTokenProvider = new TokenIssuer(ctx, getActor());
	
			// fetch the grant type
			String grant_type = params.getParameter("grant_type");
			if (null==grant_type) {
				throw new OAuthRequestException(
					"OAuth Access Token request is missing the 'grant_type' parameter.",
					1
				);
			}
			// handle the specific flow imposed on the token endpoint
			boolean issueRefreshToken;
			long expires;
			OidcClient client;
			switch (grant_type) {
				case "client_credentials":
					// fetch parameters defined for a Grant Type specific Access Token Request
					client = accessTokenProvider.getClientOfUser(userID, dbs);
					issueRefreshToken = false;
					// prepare an OAuth access token
					tokenInfo = new AccessTokenInfo(
						client.getClientId(),
						client.getClientId(),
						null,
						null,
						client, // OIDC Client
						false,
						null
					);
					expires = System.currentTimeMillis();
					break;
					
				case "authorization_code":
					// fetch parameters defined for a Grant Type specific Access Token Request
					String authCode = params.getParameter("code");
					if (null==authCode) {
						throw new OAuthRequestException(
							"OAuth Access Token Request is missing the 'code' parameter.",
							1
						);
					}
					String redirect_uri = params.getParameter("redirect_uri");
					if (null==redirect_uri) {
						throw new OAuthRequestException(
							"OAuth Access Token Request is missing the 'redirect_uri' parameter.",
							1
						);
					}
					// handle the Authorization Code Flow's Access Token Request
					AuthorizationCode code;
					try {
						code = TokenManager.getInstance().redeemAuthorizationCode(authCode, redirect_uri);
					} catch (OAuthRequestException ex) {
						Log.error("Could not issue the OAuth access token: "+ex.getMessage());
						Log.stackTrace(ex);
						// rethrow exception
						throw ex;
					}
					// prepare an OAuth access token and a refresh token
					tokenInfo = code.getAccessTokenInfo();
					client = tokenInfo.getOidcClient();
					issueRefreshToken = true;
					expires = code.getExpiration();
					break;
					
				case "refresh_token":
					// fetch parameters defined for a Grant Type specific Access Token Request
					String refreshToken = params.getParameter("refresh_token");
					if (null==refreshToken) {
						throw new OAuthRequestException(
							"OAuth Access Token Request is missing the 'refresh_token' parameter.",
							1
						);
					}
					// refresh the access token
					try {	
						tokenInfo = TokenManager.getInstance().refreshAccessToken(refreshToken);
					} catch (OAuthRequestException ex) {
						Log.error("Could not refresh the OAuth access token: "+ex.getMessage());
						Log.stackTrace(ex);
						// rethrow exception
						throw ex;						
					}
					client = tokenInfo.getOidcClient();
					issueRefreshToken = true;
					expires = tokenInfo.getAuthorizationCode().getExpiration();
					break;
				
				default:
					throw new OAuthRequestException(
							"OAuth Access Token Request's 'grant_type' parameter must have the value "
							+ "'authorization_code' or 'refresh_token' not '"+grant_type+"'.",
							9
					);
			}
			// Additional checks, check the authorization and get the user ID if available
			if (userID!=null) {
					// check if the userID is allowed
					Long allowedUserID = client.getAllowedUserId();
					if (null==allowedUserID) {
						throw new OAuthRequestException(
							"OAuth Access Token Request of userID "+userID+" denied since no allowed userID was configured in the database.",
							2
						);						
					}
					if (userID!=allowedUserID.longValue()) {
						throw new OAuthRequestException(
							"OAuth Access Token Request of userID "+userID+" denied since only userID "+allowedUserID+" was allowed in the properties file.",
							2
						);
					}
			}
			else {
				// check the client_id credentials
				if ((null==client_id)||(!client_id.equals(client.getClientId()))) {
					throw new OAuthRequestException(
						"OAuth Access Token Request of client_id "+client_id+" denied since client_id not allowed.",
						2
					);						
				}
				if (!client_secret.equals(client.getClientSecret())) {
					throw new OAuthRequestException(
						"OAuth Access Token Request of client_id "+client_id+" denied since client_id not allowed.",
						2
					);					
				}
			}
			// check if the users account in the Active Directory is enabled or disabled
			if (tokenInfo.getLdapConnectorId()!=null) {
					// create LdapConnector for the current realm
					LdapConnectorDao ldapDao = new LdapConnectorDao(ctx, null);							
					// find LdapConnector
					LdapConnector ldapConnector = null;
					try {
						ldapConnector = ldapDao.find(tokenInfo.getLdapConnectorId(), getRealmId(), true, dbs);							
					} catch (Exception ex) {
						Log.stackTrace(ex);
						final String message = "Could not get the LDAP server configuration for the OAuth Access Token Request";
						Log.error(message+": "+ex.getMessage());
						throw new OAuthRequestException(
								message, 
								6);
					}
					// ... it may have disappeared
					if (ldapConnector==null) {
						throw new OAuthRequestException(
							"Could not process the OAuth Access Token Request since the LDAP configuration has disappeared.", 
							6
						);
					}
					// check the status
					try {
						String account = tokenInfo.getLdapGuid();
						if (ldapConnector.isAccountDisabled(account)) {
							throw new OAuthRequestException(
								"Denying the OAuth Access Token Request since the LDAP account of the user '"+account+"' is disabled.", 
								3
							);							
						}
					} catch (WorkflowException ex) {
						Log.stackTrace(ex);
						final String message = "Denying the OAuth Access Token Request since it could not be checked if the LDAP account of the user '"+tokenInfo.getLdapGuid()+"' is disabled.";
						Log.error(message+ex.getMessage());
						throw new OAuthRequestException(
								message, 
								3
						);
					}
					finally {
						// release the LdapConnector
						ldapConnector.release();
					}
			}
			
			
			// query the access token information from the user info
			String ldapGuid = tokenInfo.getLdapGuid();
			Boolean displayNameIsAccountName = tokenInfo.getDisplayNameIsAccountName();
			String displayName = tokenInfo.getDisplayName();
			String scopes = tokenInfo.getScopes();
			// query the MobileDevice and IdProfile information for the user from the data base 
			MobileDevice devices[] = null;
			IdProfile idProfile = null;
			if (ldapGuid!=null) {
				try {		
					// get the SecSignID object
					SecSignID secSignID = new SecSignIdDao(ctx, getActor()).find(
						ldapGuid, getRealmId(), true, dbs
					);
					// get the MobileDevice object array
					devices = ctx.getMobileDeviceService().getMobileDevices(secSignID, (Long) null, dbs);
					// get the IdProfile object
					idProfile = new IdProfileDao(ctx, getActor()).find(secSignID, dbs);		
				} catch (Exception ex) {
					// log the error, no devices
					Log.stackTrace(ex);
					Log.warning("Can't get MobileDevices and IDProfile for SecSign ID "+ldapGuid);
				}
			}
			// convert the MobileDevice- and IdProfile objects into a JSON string
			String profile = ProfileFormatter.toJson(devices, idProfile);
			
			// create the access token
			access_token = TokenIssuer.createAccessToken(
				ldapGuid, 
				getRealmId(),
				displayNameIsAccountName, 
				displayName, 
				expires,
				client,  
				scopes,
				profile, 
				dbs
			);
			// prepare the JSON response
			Map<String, Object> jsonResponse = new HashMap<>();
			jsonResponse.put("access_token", access_token);
			jsonResponse.put("token_type", "Bearer");
			jsonResponse.put(
				"expires_in",
				TokenManager.getInstance().getAccessTokenLifetime()
			);
			// create the refresh token if needed
			refresh_token = null;
			if (issueRefreshToken) {
				// generate the refresh token
				rndBuf = TokenManager.randomBytes(18);
				refresh_token = TokenManager.toUrlSafe(
					new String(
						Base64Codec.encode(rndBuf).getBytes(StandardCharsets.UTF_8),
						StandardCharsets.UTF_8
					)
				);						
				// add the refresh token and its expiration time
				jsonResponse.put("refresh_token", refresh_token);
				jsonResponse.put(
					"refresh_expires_in",
					TokenManager.getInstance().getRefreshTokenLifetime()
				);
				jsonResponse.put(
					"id_token",
					access_token
				);
			}
			// log
			Log.debug("Issuing an access token and ID Token"+(refresh_token!=null ? " with a refresh token" : ""));
			// add the access token to the token manager
			TokenManager.getInstance().registerTokens(tokenInfo, access_token, refresh_token);
			
			// return the result in JSON format
			jsonContent = true;
			sendJson(JsonSerializer.toJson(jsonResponse));
			
		} catch (OAuthRequestException ex) {
			Log.error("OAuth Token endpoint failed: "+ex.getMessage());
			Log.stackTrace(ex);
			
			// Respond with the JSON error message
			sendJsonWithStatus(
				HttpURLConnection.HTTP_BAD_REQUEST, 
				JsonSerializer.toJson(Collections.singletonMap("error", ex.getErrorCode()))
			);
		}
	}
	
	
	// ------- OIDC DISCOVERY DOCUMENT -------
	
	/** This method serves the OIDC Discovery Document. */
	private final void sendDiscoveryDocument() {
		// get the realm ID
		Long rid = getRealmId();
		
		try {
			// prepare the parameters of the Discovery Document
			Map<String, Object> doc = new HashMap<>();
			doc.put(
				"issuer", 
				TokenManager.getTokenEndpointUrl(rid)
			);
			doc.put(
				"authorization_endpoint", 
				TokenManager.getAuthorizationEndpointUrl(rid)
			);
			doc.put(
				"token_endpoint",
				TokenManager.getTokenEndpointUrl(rid)
			);
			doc.put(
				"userinfo_endpoint",
				TokenManager.getUserInfoEndpointUrl(rid)
			);
			doc.put(
				"end_session_endpoint",
				TokenManager.getEndSessionEndpointUrl(rid)
			);
			doc.put(
				"jwks_uri",
				TokenManager.getJwksUrl(rid)
			);
			doc.put(
				"scopes_supported",
				Arrays.asList(new String[] {"openid", "onboarding"})
			);
			doc.put(
				"response_types_supported",
				Collections.singletonList("code")
			);
			doc.put(
				"grant_types_supported",
				Collections.singletonList("authorization_code")
			);
			doc.put(
				"subject_types_supported",
				Collections.singletonList("public")
			);
			doc.put(
				"id_token_signing_alg_values_supported",
				Collections.singletonList("RS256")
			);
			doc.put(
				"token_endpoint_auth_methods_supported",
				Collections.singletonList("client_secret_basic")
			);			
			doc.put(
				"display_values_supported",
				Collections.singletonList("page")
			);
			doc.put(
				"claim_types_supported",
				Collections.singletonList("normal")
			);
			doc.put(
				"claims_supported",
				Collections.singletonList("sub")
			);
			doc.put(
				"ui_locales_supported",
				Collections.singletonList("en")
			);
			doc.put(
				"claims_parameter_supported",
				Boolean.FALSE
			);
			doc.put(
				"request_parameter_supported", 
				Boolean.FALSE
			);
			doc.put(
				"request_uri_parameter_supported", 
				Boolean.FALSE
			);
			doc.put(
				"require_request_uri_registration", 
				Boolean.FALSE
			);
			// return the result in JSON format
			jsonContent = true;
			sendJson(JsonSerializer.toJson(doc));
			
		} catch (OAuthRequestException ex) {
			Log.error("OpenID Provider Configuration Request failed: "+ex.getMessage());
			Log.stackTrace(ex);
			sendJson(
				JsonSerializer.toJson(Collections.singletonMap("error", ex.getErrorCode()))
			);
		}
	}
	
	
	// ------- OIDC TOKEN INTROSPECTION -------
	
	/** This method handles the OAuth 2.0 Token Introspection Request of a Resource Service. */
	private final void handleTokenIntrospection() {
		// get the HTTP Basic authorization to check credentials
		RequestParams params = getRequestParams();
		try {
			// assume failed authentication
			Long allowedUserID;
			try {
				allowedUserID = getBasicAuthUserId(false);
			} catch (WorkflowException ex) {
				final String message = "Invalid HTTP basic authentication. ";
				Log.error(message+ex.getMessage());
				sendError(HttpURLConnection.HTTP_UNAUTHORIZED, message, null, true);					
				return;
			}
			// this request requires authentication
			if (allowedUserID==null) {
				// no valid authorization
				throw new OAuthRequestException(
					"OAuth 2.0 Token Introspection Request denied since no HTTP basic authentication was found in the request.", 
					2
				);
			}	
			// fetch the mandatory 'token' parameter
			String access_token = params.getParameter("token");
			if (null==access_token) {
				throw new OAuthRequestException(
					"OAuth 2.0 Token Introspection Request is missing the 'token' parameter.",
					1
				);
			}
			// check if the access token is still valid
			boolean accessTokenIsValid;
			OidcClient oidcClient;
			try {
				// get the access token
				AccessTokenInfo token = TokenManager.getInstance().validateAccessToken(access_token);
				// accessTokenIsValid
				accessTokenIsValid = true;
				// fetch the OIDC client from the associated token
				oidcClient = token.getOidcClient();
				
			} catch (OAuthRequestException ex) {
				// no valid token
				accessTokenIsValid = false;
				// log the message
				Log.info("The OAuth access token queried at the introspection endpoint is not valid: "+ex.getMessage());
				// oidcClient undefined
				oidcClient = null;
			}
			
			// check if the userID in the OIDC client is allowed
			Long targetUserID = (null==oidcClient) ? null : oidcClient.getAllowedUserId();
			if (accessTokenIsValid && null==targetUserID) {
				throw new OAuthRequestException(
					"OAuth 2.0 Token Introspection Request of userID "+allowedUserID+" denied since no allowed userID was configured in the database.",
					2
				);						
			}
			if (accessTokenIsValid && allowedUserID!=targetUserID.longValue()) {
				throw new OAuthRequestException(
					"OAuth 2.0 Token Introspection Request of userID "+allowedUserID+" denied since only userID "+targetUserID+" was allowed in the properties file.",
					2
				);
			}
			// prepare the JSON response
			Map<String, Object> doc = new HashMap<>();
			doc.put("active", accessTokenIsValid);
			// return the result in JSON format
			jsonContent = true;
			sendJson(JsonSerializer.toJson(doc));
			
		} catch (OAuthRequestException ex) {
			Log.error("OAuth 2.0 Token Introspection endpoint failed: "+ex.getMessage());
			Log.stackTrace(ex);
			jsonContent = true;
			sendJson(
				JsonSerializer.toJson(Collections.singletonMap("error", ex.getErrorCode()))
			);
		}
	}
	
	
	// ------- OIDC JWKS DOCUMENT -------
	
	/** This method serves the list of public keys helping relying parties to check the authenticity of the 
	 * tokens they receive from this service. */
	private final void sendJwksDocument() {
		// prepare the JWKS document
		HashMap<String, Object> doc = new HashMap<String, Object>();
		// create the JWK-entry of the signing key
		HashMap<String, String> jwk = JwkBuilder.createJwk(TokenManager.getInstance().getSigner().getCertificate(), "sig", TokenManager.getInstance().getKeyId(), false);
		// return keys as a JWKS (JSON Web Key Set) 
		doc.put(
			"keys",
			Collections.singletonList(jwk)
		);
		// return the result in JSON format
		jsonContent = true;
		sendJson(JsonSerializer.toJson(doc));
	}
	
	
	// ------- OIDC (RP-INITIATED) LOGOUT -------
	
	/** This method handles the logout of the user from the dashboard or the mobile app:
	 *    1. Logout the user from the dashboard 
	 *    2. Redirect to the given URL "post_logout_redirect_uri" when it is the redirect URI
	 *       registered for the client of the ID token hint. */
	private final void handleEndSession() {
		RequestContext ctx = RequestContext.getInstance();
		
		// check the license
		if (!ctx.getLicense().isOidcIdpEnabled()) {
			Log.error("The ability to provide a OIDC IdP is not enabled in the license file.");
			return;
		}
					
		// get optional parameters
		String redirectUrlAfterLogout = getFirstParameter(new String[]{"post_logout_redirect_uri"});
		String IdTokenHint = getFirstParameter(new String[]{"id_token_hint"});
		String registeredRedirectUri = null;
		
		// logout from the dashboard
		//
		// param none given
		if (IdTokenHint == null || IdTokenHint.isEmpty()){
			logout(
				getSession(),
				null
			);
		}
		// id_token_hint was given
		else {
			if (getSession() != null) {
				try {
					// check the validity of the Id Token Hint
					AccessTokenInfo token = TokenManager.getInstance().validateAccessToken(IdTokenHint);
					registeredRedirectUri = token.getOidcClient().getRedirectUri();
					String ldapguid = token.getLdapGuid();
					
					// check if the LDAPGUID is same as in the current session
					if (ldapguid.equals(getSession().getUserName()) == true){
						logout(
							getSession(),
							null
						);
					} 
					
					// delete the token
					TokenManager.getInstance().removeTokens(token, IdTokenHint, null);
					
				} catch (OAuthRequestException ex) {
					Log.error("OAuth 2.0 End Session endpoint failed: "+ex.getMessage());
					Log.stackTrace(ex);
					jsonContent = true;
					sendJson(
						JsonSerializer.toJson(Collections.singletonMap("error", ex.getErrorCode()))
					);
					return;
				}
			} 
		}
		
		// use the redirect URI for the redirection
		if (redirectUrlAfterLogout != null && redirectUrlAfterLogout.equals(registeredRedirectUri)){
			try {
				sendRedirect(redirectUrlAfterLogout, HttpURLConnection.HTTP_SEE_OTHER, null);
			} catch (IOException ex) {
				Log.exception(ex, "Redirect to '"+redirectUrlAfterLogout+"' could not be send: "+ex.getMessage());
			}
		}
		// use the root of the domain name for the redirection
		else {
			try {
				sendRedirect("/", HttpURLConnection.HTTP_SEE_OTHER, null);
			} catch (IOException ex) {
				Log.exception(ex, "Redirect to the root of the domain could not be send: "+ex.getMessage());
			}
		}
	}
	
	
	// ------- OIDC USER INFO -------
	
	/**
	 * This method serves the claims of the user who owns the bearer
	 * token at the UserInfo endpoint.
	 */
	private final void handleUserInfoRequest(Connection dbs) {
		
		RequestParams params = getRequestParams();
		try {
			// obtain a OAuth token
			String[] headerValues = params.getHeader("Authorization") == null ? null : new String[] {params.getHeader("Authorization")};
			if (null==headerValues) {
				throw new UserInfoException(
					"OAuth UserInfo Request is missing the 'Authorization' header.",
					1
				);
			}
			// use only the first header
			String access_token = headerValues[0];
			if (!access_token.startsWith("Bearer ")) {
				throw new UserInfoException(
					"OAuth UserInfo Request' 'Authorization' header does not start with 'Bearer': "+access_token,
					1
				);
			}
	
			// query the access token information from the issued tokens
			AccessTokenInfo tokenInfo;
			try {
				// parse the value of the bearer token
				String bearerToken = access_token.substring(7).trim();
				// check if the bearer token is known
				tokenInfo = TokenManager.getInstance().validateAccessToken(bearerToken);					
			} catch (OAuthRequestException ex) {
				final String message = "Could not retrieve the external GUID of the SecSign ID at the UserInfo endpoint";
				Log.error(message +": "+ex.getMessage());
				Log.stackTrace(ex);
				throw new UserInfoException(
						message+": "+ex.getMessage(), 
						2);
			}

			// fetch the OIDC client from the associated token
			OidcClient oidcClient = tokenInfo.getOidcClient();

			// query the user info from LDAP or DB
			boolean notSubDefined = true;
			Map<String, Object> doc = new HashMap<>();
			UserClaim[] claims;
			try {
				// get the stored custom claims
				claims = TokenIssuer.getUserClaims(oidcClient, tokenInfo.getLdapGuid(), getRealmId(), dbs);	
			} catch (WorkflowException | ApiException ex) {
				final String message = "Could not assemble the claims for the OpenID Connect UserInfo endpoint has been configured for the client "+oidcClient.getClientId();
				// throw exception
				throw new UserInfoException(
					message,
					2
				);
			}
			
			// Copy the fields over to the target object
			for (UserClaim claim : claims) {
				if ("sub".equalsIgnoreCase(claim.getName())) {
					// a "sub" claim is configured
					notSubDefined = false;
				}
				doc.put(claim.getName(), claim.getValue());
			}
			// the subject of the token overrides a configured "sub" claim
			final String subject = tokenInfo.getDisplayName();
			if (null != subject) {
				doc.put("sub", subject);
				notSubDefined = false;
			}

			if (notSubDefined) {
				final String message = "No value for the 'sub' claim for the OpenID Connect UserInfo endpoint has been configured for the client "+oidcClient.getClientId();
				throw new UserInfoException(
					message,
					2
				);				
			}
	
			// return the result in JSON format
			jsonContent = true;
			sendJson(JsonSerializer.toJson(doc));
		} catch (UserInfoException ex) {
			Log.error("Query at my OpenID Userinfo endpoint failed: "+ex.getMessage());
			// Respond with the error status and the error description
			final String hdr = "error=\""+ex.getErrorCode()+"\"";
			sendAuthenticationError(ex.getHttpStatus(), null, hdr);
		}
	}
	
}
