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

-- Certificates, attribute certificates, CRLs (IsCrl) and their OCSP responses, keyed by the id of
-- the issuer and the serial number; Data holds the DER encoding. The Is* columns are the key usages
-- and kinds, the *AlgId columns the algorithms, the *EvidenceExpire columns the dates until which
-- the algorithms of the certificate and of the OCSP response are deemed secure.
CREATE TABLE CertOcspResp (
  OcspCertIDIssuerId BIGINT NOT NULL,
  CertSerialNumber VARCHAR(128) NOT NULL,
  IsCrl BOOLEAN,
  Data BLOB,
  CertValidNotBefore TIMESTAMP,
  CertValidNotAfter TIMESTAMP,
  CertPubKeyHex VARCHAR(2048),
  CertPubKeyAlgId BIGINT,
  CertSigAlgId BIGINT,
  CertHashAlgId BIGINT,
  TrustedCAId BIGINT,
  IsAttribCert BOOLEAN,
  IsCrtKUDigSig BOOLEAN,
  IsCrtKUNonRep BOOLEAN,
  IsCrtKUKeyEnc BOOLEAN,
  IsCrtKUDataEnc BOOLEAN,
  IsCrtKUKeyAgr BOOLEAN,
  IsCrtKUKeyCertSign BOOLEAN,
  IsCrtKUCrlSign BOOLEAN,
  IsCrtKUEncipherOnly BOOLEAN,
  IsCrtKUDecipherOnly BOOLEAN,
  IsCrtKUTspSign BOOLEAN,
  IsCrtKUOcspSign BOOLEAN,
  IsCrtKUTslSign BOOLEAN,
  IsCrtKUTlsClientAuth BOOLEAN,
  IsCrtKUEmailSig BOOLEAN,
  IsRootCert BOOLEAN,
  IsExportable BOOLEAN,
  BaseCertSerialNum VARCHAR(128),
  BaseOcspCrtIDIssId BIGINT,
  OcspResp BLOB,
  OcspCertStatus BIGINT,
  OcspThisUpdate TIMESTAMP,
  OcspNextUpdate TIMESTAMP,
  OcspProducedAt TIMESTAMP,
  OcspRevocationTime TIMESTAMP,
  OcspRevocationReasonId BIGINT,
  OcspSigAlgId BIGINT,
  OcspHashAlgId BIGINT,
  OcspCrtSigAlgId BIGINT,
  OcspCrtHashAlgId BIGINT,
  CertTspSigAlgId BIGINT,
  CertTspHashAlgId BIGINT,
  CertTspMsgImpAlgId BIGINT,
  OcspTspSigAlgId BIGINT,
  OcspTspHashAlgId BIGINT,
  OcspTspMsgImpAlgId BIGINT,
  CertEvidenceExpire TIMESTAMP,
  OcspEvidenceExpire TIMESTAMP,
  PRIMARY KEY (OcspCertIDIssuerId, CertSerialNumber)
);

-- The name attributes (TypeId, Oid, Value) of the subjects of CertOcspResp rows.
CREATE TABLE UsrCrtNameAttr (
  OcspCertIDIssuerId BIGINT NOT NULL,
  CertSerialNumber VARCHAR(128) NOT NULL,
  TypeId BIGINT,
  Oid VARCHAR(64),
  Value VARCHAR(1024)
);

CREATE TABLE TrustedCA (
  TrustedCAId BIGINT NOT NULL PRIMARY KEY,
  Name VARCHAR(255)
);

CREATE TABLE CertProfile (
  CertProfileId BIGINT NOT NULL PRIMARY KEY,
  OrgId BIGINT NOT NULL
);

-- Smart-card enrolment profile Id -> certificate profile, TypeId the kind of the mapping.
CREATE TABLE SmartCrdCertProf (
  Id BIGINT NOT NULL,
  TypeId BIGINT NOT NULL,
  CertProfileId BIGINT NOT NULL
);
