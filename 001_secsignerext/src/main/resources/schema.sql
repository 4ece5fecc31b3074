-- The database of the server. Created on an empty database at the start.

CREATE TABLE SecPKIDBVersion (
  Version VARCHAR(32) NOT NULL
);
INSERT INTO SecPKIDBVersion (Version) VALUES ('1.0');

-- Users of the dashboard: PasswordHash is the hex SHA-256 of PasswordSalt followed by the password.
-- StatusId: 1 active, 3/4 locked, 5 blocked, 7 pending.
CREATE TABLE UserAccount (
  Id BIGINT NOT NULL PRIMARY KEY,
  OrgId BIGINT NOT NULL,
  UserName VARCHAR(255) NOT NULL UNIQUE,
  PasswordSalt VARCHAR(64) NOT NULL,
  PasswordHash VARCHAR(64) NOT NULL,
  StatusId INT NOT NULL,
  Language VARCHAR(8)
);

-- The rights of a user, e.g. welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList; '*' grants all.
CREATE TABLE UserPermission (
  UserId BIGINT NOT NULL,
  Permission VARCHAR(255) NOT NULL
);

-- An organisation's custom layout: a ZIP of web files served in place of the server's own.
CREATE TABLE CustomLayout (
  OrgId BIGINT NOT NULL PRIMARY KEY,
  LayoutZip BLOB NOT NULL
);

-- SecSign ID requests queued for replication to the fallback server (RequestForwarder).
CREATE TABLE SecSignReqQueueE (
  SecSignReqQueueEID BIGINT NOT NULL PRIMARY KEY,
  Type INT NOT NULL,
  DateCreated TIMESTAMP NOT NULL
);

-- OpenID Connect provider (OidcRequestHandler). Clients: AllowedUserId is the UserAccount whose
-- credentials may get client_credentials tokens and use the introspection endpoint; LdapConnectorId
-- the directory whose accounts are checked before tokens are issued (null for none).
CREATE TABLE OidcClient (
  Id BIGINT NOT NULL PRIMARY KEY,
  ClientId VARCHAR(255) NOT NULL UNIQUE,
  ClientSecret VARCHAR(255),
  RedirectUri VARCHAR(1024),
  AllowedUserId BIGINT,
  LdapConnectorId BIGINT
);

-- The SecSign IDs (user names) of a realm that may log in at a client (OidcClient.Id) with the
-- session they have.
CREATE TABLE OidcClientAccess (
  ClientId BIGINT NOT NULL,
  RealmId BIGINT NOT NULL,
  SecSignId VARCHAR(255) NOT NULL
);

-- Claims of a user of a realm that a client (OidcClient.Id) gets in its tokens and from userinfo.
CREATE TABLE OidcUserClaim (
  ClientId BIGINT NOT NULL,
  RealmId BIGINT NOT NULL,
  SecSignId VARCHAR(255) NOT NULL,
  Name VARCHAR(255) NOT NULL,
  ClaimValue VARCHAR(1024)
);

-- Log-ins of OpenID Connect sessions: State 1 pending, 3 authenticated (by UserName), 4 cancelled.
CREATE TABLE AuthenticationSession (
  Id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
  UserName VARCHAR(255),
  State INT NOT NULL
);

-- Authorization codes until they are redeemed, with the grant they carry (times in epoch ms).
CREATE TABLE OidcAuthCode (
  Code VARCHAR(64) NOT NULL PRIMARY KEY,
  RedirectUri VARCHAR(1024) NOT NULL,
  Expiration BIGINT NOT NULL,
  ClientId VARCHAR(255) NOT NULL,
  LdapGuid VARCHAR(255),
  DisplayName VARCHAR(255),
  Scopes VARCHAR(1024),
  LdapConnectorId BIGINT
);

-- Issued tokens by the hex SHA-256 of the access token and of the refresh token (times in epoch ms).
CREATE TABLE OidcToken (
  AccessTokenHash VARCHAR(64) NOT NULL PRIMARY KEY,
  RefreshTokenHash VARCHAR(64),
  Expiration BIGINT NOT NULL,
  RefreshExpiration BIGINT,
  CodeExpiration BIGINT,
  ClientId VARCHAR(255) NOT NULL,
  LdapGuid VARCHAR(255),
  DisplayName VARCHAR(255),
  DisplayNameIsAccountName BOOLEAN NOT NULL,
  Scopes VARCHAR(1024),
  LdapConnectorId BIGINT
);

-- LDAP directories (Active Directory) of the realms, e.g. Url ldap://host:389.
CREATE TABLE LdapConnector (
  Id BIGINT NOT NULL PRIMARY KEY,
  RealmId BIGINT NOT NULL,
  Url VARCHAR(1024) NOT NULL,
  BindDn VARCHAR(1024),
  BindPassword VARCHAR(255),
  BaseDn VARCHAR(1024) NOT NULL
);

-- The mobile devices and the profiles of the SecSign IDs (UserAccount.Id), which the tokens carry.
CREATE TABLE MobileDevice (
  Id BIGINT NOT NULL PRIMARY KEY,
  UserId BIGINT NOT NULL,
  Name VARCHAR(255)
);
CREATE TABLE IdProfile (
  UserId BIGINT NOT NULL PRIMARY KEY,
  FirstName VARCHAR(255),
  LastName VARCHAR(255),
  EmailAddress VARCHAR(255)
);
