-- The database of the server. Created on an empty database at the start.

CREATE TABLE SecPKIDBVersion (
  Version VARCHAR(32) NOT NULL
);
INSERT INTO SecPKIDBVersion (Version) VALUES ('1.0');

-- Users of the dashboard (FullName: the user's full name): PasswordHash is the hex SHA-256 of PasswordSalt followed by the password.
-- StatusId: 1 active, 3/4 locked, 5 blocked, 7 pending.
-- UserIdTypeId: the type (4 PIN account, 17 account with a profile).
CREATE TABLE UserAccount (
  Id BIGINT NOT NULL PRIMARY KEY,
  OrgId BIGINT NOT NULL,
  UserName VARCHAR(255) NOT NULL UNIQUE,
  PasswordSalt VARCHAR(64) NOT NULL,
  PasswordHash VARCHAR(64) NOT NULL,
  StatusId INT NOT NULL,
  Language VARCHAR(8),
  FullName VARCHAR(255),
  UserIdTypeId INT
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

-- Mail. Languages of patterns and texts by ISO 639-1 code.
CREATE TABLE Language (
  Id INT NOT NULL PRIMARY KEY,
  Code VARCHAR(8) NOT NULL UNIQUE,
  EnglishName VARCHAR(64),
  GermanName VARCHAR(64)
);
INSERT INTO Language (Id, Code, EnglishName, GermanName) VALUES (1, 'en', 'English', 'Englisch'),
  (2, 'de', 'German', 'Deutsch'), (3, 'fr', 'French', 'Französisch');

-- Organisations: the language of mails to recipients whose language is not known, the short name.
CREATE TABLE Organization (
  Id BIGINT NOT NULL PRIMARY KEY,
  DefaultLanguage VARCHAR(8) NOT NULL,
  ShortName VARCHAR(64)
);
INSERT INTO Organization (Id, DefaultLanguage) VALUES (1, 'en');

-- Texts of an organisation by key and language (localisation numbers such as 70004722, the
-- service names SIGNATURE_PORTAL_SERVICE_NAME and ID_SERVER_SERVICE_NAME).
CREATE TABLE OrgText (
  OrgId BIGINT NOT NULL,
  LanguageId INT NOT NULL,
  TextKey VARCHAR(64) NOT NULL,
  Text VARCHAR(4000) NOT NULL,
  PRIMARY KEY (OrgId, LanguageId, TextKey)
);
INSERT INTO OrgText (OrgId, LanguageId, TextKey, Text) VALUES
  (1, 1, '70004722', 'Notification'),
  (1, 2, '70004722', 'Benachrichtigung'),
  (1, 1, 'SIGNATURE_PORTAL_SERVICE_NAME', 'Signature Portal'),
  (1, 2, 'SIGNATURE_PORTAL_SERVICE_NAME', 'Signaturportal'),
  (1, 1, 'ID_SERVER_SERVICE_NAME', 'ID Server'),
  (1, 2, 'ID_SERVER_SERVICE_NAME', 'ID-Server'),
  (1, 1, '71000026', 'E-mail'),
  (1, 2, '71000026', 'E-Mail'),
  (1, 1, '71000028', 'SMS'),
  (1, 2, '71000028', 'SMS'),
  (1, 1, '70004760', 'Push notification'),
  (1, 2, '70004760', 'Push-Benachrichtigung');

-- Fonts of an organisation's theme (the font file, a description) and its CSS variables (e.g. --border-radius).
CREATE TABLE OrgThemeFont (
  Id BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  OrgId BIGINT NOT NULL,
  Name VARCHAR(255) NOT NULL,
  Style VARCHAR(32),
  FileData BLOB NOT NULL,
  Description VARCHAR(1024)
);
CREATE TABLE OrgThemeVariable (
  OrgId BIGINT NOT NULL,
  Name VARCHAR(64) NOT NULL,
  VariableValue VARCHAR(255) NOT NULL,
  PRIMARY KEY (OrgId, Name)
);

-- Mail groups of an organisation: header and sender of old-format mails, logo (placement 1 top,
-- 2 bottom; position 1 left, 2 centre, 3 right), font and colours of new-format mails.
CREATE TABLE EMailGroup (
  Id BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  OrgId BIGINT NOT NULL,
  Header VARCHAR(4000),
  SenderAddress VARCHAR(255),
  Logo BLOB,
  LogoPlacement BIGINT,
  LogoPosition BIGINT,
  FontId BIGINT,
  FontFamily VARCHAR(255),
  SummaryBg VARCHAR(32),
  Bg VARCHAR(32)
);
INSERT INTO EMailGroup (OrgId, LogoPlacement, LogoPosition) VALUES (1, 1, 2);

-- The texts of a mail group per language: header shown, salutation, closing, footer, footer links
-- and the support contact that the placeholders ID_SERVER_SUPPORT_* give.
CREATE TABLE EMailGroupText (
  EMailGroupId BIGINT NOT NULL,
  LanguageId INT NOT NULL,
  HeaderEnabled BOOLEAN NOT NULL,
  Salutation VARCHAR(255),
  Closing VARCHAR(4000),
  FooterText VARCHAR(4000),
  Link1Text VARCHAR(255),
  Link1Url VARCHAR(1000),
  Link2Text VARCHAR(255),
  Link2Url VARCHAR(1000),
  Link3Text VARCHAR(255),
  SupportWebsiteUrl VARCHAR(1000),
  SupportWebsiteName VARCHAR(255),
  SupportEmailAddress VARCHAR(255),
  SupportPhrase VARCHAR(4000),
  PRIMARY KEY (EMailGroupId, LanguageId)
);
INSERT INTO EMailGroupText (EMailGroupId, LanguageId, HeaderEnabled, Salutation, Closing, FooterText) VALUES
  (1, 1, TRUE, 'Hello', 'Kind regards', 'This e-mail was sent automatically. Please do not reply to it.'),
  (1, 2, TRUE, 'Hallo', 'Mit freundlichen Grüßen', 'Diese E-Mail wurde automatisch versandt. Bitte antworten Sie nicht darauf.');

-- Mail patterns: subject and message (placeholders such as %EMAIL_ADDRESS%) of a pattern type in
-- a language and mail group of an organisation. A new-format message is text that the server lays
-- out as HTML; an old-format one is the mail's HTML. Type 1: e-mail address confirmation. The
-- description is shared by the languages of a type in a group; the template admin marks the
-- patterns it saves as modified and notes who restored the default when.
CREATE TABLE EMailPattern (
  Id BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  OrgId BIGINT NOT NULL,
  EMailGroupId BIGINT,
  TypeId INT NOT NULL,
  LanguageId INT NOT NULL,
  Subject VARCHAR(1000) NOT NULL,
  Message CLOB,
  NewFormat BOOLEAN DEFAULT TRUE NOT NULL,
  Description VARCHAR(4000),
  MultipartAlternative BOOLEAN,
  Modified BOOLEAN,
  UpdateDate TIMESTAMP,
  UpdateUserId BIGINT
);
INSERT INTO EMailPattern (OrgId, EMailGroupId, TypeId, LanguageId, Subject, Message, NewFormat) VALUES
  (1, 1, 1, 1, 'Please confirm your e-mail address',
   'Please confirm that %EMAIL_ADDRESS% is the e-mail address of your ID %SECSIGNID% by opening this link:
%CONFIRMATION_LINK%

The link is valid for %EMAIL_CONFIRMATION_TICKET_TIMEOUT_STR%.', TRUE),
  (1, 1, 1, 2, 'Bitte bestätigen Sie Ihre E-Mail-Adresse',
   'Bitte bestätigen Sie, dass %EMAIL_ADDRESS% die E-Mail-Adresse Ihrer ID %SECSIGNID% ist, indem Sie diesen Link öffnen:
%CONFIRMATION_LINK%

Gültigkeit des Links: %EMAIL_CONFIRMATION_TICKET_TIMEOUT_STR%', TRUE);

-- The SMS provider of an organisation: the sender name or number of its SMS patterns.
CREATE TABLE SmsProvConfig (
  OrgId BIGINT NOT NULL PRIMARY KEY,
  SenderNameOrNmbr VARCHAR(64)
);

-- User identities of an organisation and the user each belongs to (UserIdId), their profiles
-- (e-mail address and whether it is confirmed, language code) and their recorded uses (UseType
-- 19: a mail was sent).
CREATE TABLE SecSignID (
  Id BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  OrgId BIGINT,
  Name VARCHAR(255) NOT NULL,
  UserIdId BIGINT
);
CREATE TABLE IdProfile (
  SecSignIdId BIGINT NOT NULL PRIMARY KEY,
  Title VARCHAR(255),
  FirstName VARCHAR(255),
  LastName VARCHAR(255),
  EmailAddress VARCHAR(255),
  EmailConfirmed BOOLEAN DEFAULT FALSE NOT NULL,
  MobilPhoneNr VARCHAR(255),
  Language VARCHAR(8)
);
CREATE TABLE SecSignIDUse (
  SecSignIdId BIGINT NOT NULL,
  UseType BIGINT NOT NULL
);

-- ===== Workflow: portfolios, steps, signers, documents, history (WorkflowStepServiceImpl, WorkflowHistoryWriter)

-- Workflow portfolios: status (3/11 finished, 4/19/33 cancelled), current step, step order.
-- Also: the organisation, who created, started (and the name shown), changed and locked it, the
-- state (1 created, 2 in progress, 3 finished, 4 cancelled, 5 error, 6 deleted), the status message,
-- context, collection and configuration (mail group), and its options.
CREATE TABLE WorkflPortfolio (
  workflPortfolioId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  statusId INT,
  workflPfStepId BIGINT,
  workflowId BIGINT,
  name VARCHAR(255),
  ordered BOOLEAN,
  uriMultiUse BOOLEAN,
  ownerId BIGINT,
  created TIMESTAMP,
  comment VARCHAR(1024),
  note VARCHAR(4000),
  noteAuthor BIGINT,
  noteDate TIMESTAMP,
  orgId BIGINT,
  createdBy BIGINT,
  startedBy BIGINT,
  startedByName VARCHAR(255),
  startedDate TIMESTAMP,
  modifiedBy BIGINT,
  modifiedDate TIMESTAMP,
  lockedBy BIGINT,
  portfolioState INT,
  portfolioStatusMsg VARCHAR(1023),
  contextId BIGINT,
  collectionId BIGINT,
  configId BIGINT,
  directSignature BOOLEAN,
  sendOnFinish BOOLEAN,
  stopInactiveReminders BOOLEAN,
  refuseInfo VARCHAR(4000),
  oldPortfolioId BIGINT,
  resubmissionId BIGINT,
  changeSigPos BOOLEAN,
  signerIdentifier VARCHAR(255)
);

-- The steps of a portfolio: template step, processing user, step action (WflStepAction).
-- Whether a step is completed or skipped.
CREATE TABLE WorkflPfStep (
  workflPfStepId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflPortfolioId BIGINT,
  templateStepId BIGINT,
  workflowTemplateId BIGINT,
  processedByUserIdId BIGINT,
  actionId BIGINT,
  note VARCHAR(4000),
  completed BOOLEAN,
  skipped BOOLEAN
);

-- The signers of a step. policy: kind in the low byte (1 user, 2 SecSign ID, 3 external email,
-- 4 user group, 5 directory group), 256 = may not sign.
-- Also: kind of the signer lists (1 user or external name, 2 group), active; the external,
-- override (replaces a group's members) and directory-group addresses, names, mail texts and
-- options; placeholder: stands for a signer still to be set; workflowStepId: the template step a
-- signer is set in (permalinks).
CREATE TABLE WflPfStepSigner (
  wflPfStepSignerId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflPfStepId BIGINT,
  workflPortfolioId BIGINT,
  userId BIGINT,
  userGroupId BIGINT,
  genericUserGroupId BIGINT,
  policy INT,
  email VARCHAR(255),
  preferred BOOLEAN,
  extUserName VARCHAR(255),
  name VARCHAR(255),
  extSignerSecret VARCHAR(255),
  signerOrder BIGINT,
  signerRole INT,
  mustSign BOOLEAN,
  readOnly BOOLEAN,
  "EXTERNAL" BOOLEAN,
  optional BOOLEAN,
  signatureType INT,
  signatureLevel INT,
  signerKind BIGINT,
  active BOOLEAN,
  externalEmail VARCHAR(255),
  overrideEmail VARCHAR(255),
  extUserGroup VARCHAR(255),
  title VARCHAR(255),
  firstName VARCHAR(255),
  lastName VARCHAR(255),
  mobilePhoneNr VARCHAR(64),
  groupSignature BOOLEAN,
  informSignerAtEnd BOOLEAN,
  notifyExternal BOOLEAN,
  mailTitle VARCHAR(255),
  mailNote VARCHAR(4000),
  mailReference VARCHAR(255),
  placeholder BOOLEAN,
  workflowStepId BIGINT
);

-- Signature positions on document pages per step.
CREATE TABLE WflPfDocSigAnnot (
  wflPfDocSigAnnotId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflPortfolioId BIGINT,
  workflPfStepId BIGINT,
  workflDocumentId BIGINT,
  pageNumber BIGINT,
  "POSITION" VARCHAR(255)
);

-- Whether a step may view / sign a document; no row: both.
CREATE TABLE WorkflPfDocAccess (
  workflPfDocAccessId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflDocumentId BIGINT,
  workflPfStepId BIGINT,
  viewable BOOLEAN,
  signable BOOLEAN
);

-- Documents that the signer of a step must check, with the points to confirm (checkItems, separated by
-- commas).
CREATE TABLE WorkflPfDocCheck (
  workflPfDocCheckId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflPfStepId BIGINT,
  workflPortfolioId BIGINT,
  workflDocumentId BIGINT,
  checkItems VARCHAR(1024)
);

-- Messages to the signers of a step.
CREATE TABLE WorkflPfMessage (
  workflPfMessageId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflPortfolioId BIGINT,
  workflPfStepId BIGINT,
  text VARCHAR(4000),
  createdBy BIGINT
);

-- The documents of a portfolio: bytes and signature (CMS or signed PDF).
-- Also: pattern, valid (false: invalidated; true when not given), the form instance of a web form.
CREATE TABLE WorkflDocument (
  workflDocumentId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflPortfolioId BIGINT,
  documentOrder BIGINT,
  title VARCHAR(255),
  docType BIGINT,
  fileName VARCHAR(255),
  description VARCHAR(1024),
  mandatory BOOLEAN,
  data BLOB,
  signature BLOB,
  patternId BIGINT,
  valid BOOLEAN DEFAULT TRUE,
  formInstanceId BIGINT,
  previewData BLOB,
  invalidationDate TIMESTAMP,
  modifiedBy BIGINT,
  modifiedDate TIMESTAMP,
  signatureFileName VARCHAR(255)
);

-- History of portfolio actions.
CREATE TABLE WorkflowHistory (
  workflowHistoryId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  portfolioId BIGINT,
  portfolioName VARCHAR(255),
  portfolioStatus INT,
  portfolioOwnerId BIGINT,
  portfolioCreated TIMESTAMP,
  stepId BIGINT,
  actionId BIGINT,
  relatedStepId BIGINT,
  statusCode BIGINT,
  comment VARCHAR(1024),
  notes VARCHAR(255),
  firstDetail VARCHAR(255),
  secondDetail VARCHAR(255),
  thirdDetail VARCHAR(255),
  oldStepChangeId BIGINT,
  newStepChangeId BIGINT,
  oldSignerChangeId BIGINT,
  newSignerChangeId BIGINT,
  sessionId VARCHAR(255),
  sessionKey VARCHAR(255),
  ipAddress VARCHAR(255),
  userId BIGINT,
  userName VARCHAR(255),
  firstName VARCHAR(255),
  lastName VARCHAR(255),
  email VARCHAR(255),
  mobilePhone VARCHAR(255),
  secSignIdUseId BIGINT,
  secSignIdUseDate TIMESTAMP,
  signerType INT,
  signerOrder INT,
  signerRole INT,
  signerMustSign BOOLEAN,
  signerReadOnly BOOLEAN,
  signerExternal BOOLEAN,
  signerOptional BOOLEAN,
  nextStepId BIGINT,
  nextStepSignerId BIGINT,
  nextSignatureType INT,
  nextSignatureLevel INT,
  nextSignerName VARCHAR(255),
  nextSignerEmail VARCHAR(255),
  nextSignerMobile VARCHAR(255),
  nextSignerCompany VARCHAR(255),
  nextSignerCertificate CLOB,
  prevStepId BIGINT,
  prevStepSignerId BIGINT,
  prevSignatureType INT,
  prevSignatureLevel INT,
  prevSignerName VARCHAR(255),
  prevSignerEmail VARCHAR(255),
  prevSignerMobile VARCHAR(255),
  prevSignerCompany VARCHAR(255),
  prevSignerCertificate CLOB,
  signatureType INT
);

-- Snapshots of steps before / after a change (history).
CREATE TABLE WrflPfStepChange (
  wrflPfStepChangeId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  portfolioId BIGINT,
  templateStepId BIGINT,
  workflowTemplateId BIGINT,
  processedByUserIdId BIGINT,
  actionId BIGINT,
  note VARCHAR(4000),
  workflPfStepId BIGINT,
  relatedStepId BIGINT,
  stepRefId BIGINT,
  altStepRefId BIGINT,
  prevChangeId BIGINT,
  changedBy BIGINT,
  changeDate TIMESTAMP,
  archived BOOLEAN,
  readOnly BOOLEAN
);

-- Snapshots of step signers before / after a change (history).
CREATE TABLE WflPfSgnrChange (
  wflPfSgnrChangeId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  userIdId BIGINT,
  userGroupId BIGINT,
  directoryGroupId BIGINT,
  policy INT,
  email VARCHAR(255),
  secSignId VARCHAR(255),
  name VARCHAR(255),
  signerOrder BIGINT,
  signerRole INT,
  mustSign BOOLEAN,
  readOnly BOOLEAN,
  "EXTERNAL" BOOLEAN,
  optional BOOLEAN,
  signatureType INT,
  signatureLevel INT,
  stepSignerId BIGINT,
  workflPfStepId BIGINT,
  prevChangeId BIGINT,
  changedBy BIGINT,
  changeDate TIMESTAMP,
  archived BOOLEAN
);

-- The notes at a history row.
CREATE TABLE WorkflNotesHistory (
  workflNotesHistoryId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflowHistoryId BIGINT,
  portfolioNote VARCHAR(4000),
  stepNote VARCHAR(4000),
  noteAuthor BIGINT,
  note VARCHAR(4000),
  noteDate TIMESTAMP
);

-- The documents at a history row, with their SHA-256 (hex) and first signer.
CREATE TABLE WorkflDocHistory (
  workflDocHistoryId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflowHistoryId BIGINT,
  docId BIGINT,
  documentOrder BIGINT,
  title VARCHAR(255),
  docType BIGINT,
  fileName VARCHAR(255),
  description VARCHAR(1024),
  selected BOOLEAN,
  viewable BOOLEAN,
  signable BOOLEAN,
  documentHash VARCHAR(255),
  documentHashText VARCHAR(255),
  signatureHash VARCHAR(255),
  signatureHashText VARCHAR(255),
  signerCertificate CLOB,
  signerName VARCHAR(255),
  verifyStatus INT,
  signingDate TIMESTAMP,
  pdfContent CLOB
);

-- Per organisation: which data of the next / previous signer the history records.
CREATE TABLE WorkflProtConf (
  workflProtConfId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  orgId BIGINT,
  logNameAndEmail BOOLEAN,
  logMobile BOOLEAN,
  logCompany BOOLEAN,
  logCertificate BOOLEAN
);

-- The form that the signer of a portfolio step fills: its name and the document it is filled into.
CREATE TABLE FormInstance (
  formInstanceId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflPortfolioId BIGINT,
  workflPfStepId BIGINT,
  formId BIGINT,
  name VARCHAR(255),
  documentId BIGINT
);

-- The entries of the user directories (LDAP dirType 1 or the connector's number, Azure AD 2) as the
-- directory connectors keep them: one row per directory group (genericUserGroupId) of a user.
CREATE TABLE ExtDirEntry (
  orgId BIGINT NOT NULL,
  dirType INT NOT NULL,
  userId BIGINT,
  secSignId VARCHAR(255),
  genericUserGroupId BIGINT,
  active BOOLEAN NOT NULL
);

-- The action types of a template step (wflActionTypeId), the first is its action.
CREATE TABLE WorkflStepAction (
  workflStepActionId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflowStepId BIGINT NOT NULL,
  wflActionTypeId BIGINT NOT NULL
);

-- The authentication methods a template step requires (1 alone: none), the first is the main one.
CREATE TABLE WorkflStepAccess (
  workflStepAccessId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflowStepId BIGINT NOT NULL,
  accessTypeId BIGINT NOT NULL
);

-- The methods that approve a signature in a template step (1 alone: none).
CREATE TABLE WorkflSigApproval (
  workflSigApprovalId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflowStepId BIGINT NOT NULL,
  accessTypeId BIGINT NOT NULL
);

-- The step actions of portfolio steps (WorkflPfStep.actionId): related, next and previous step,
-- and whether the action ends the workflow.
CREATE TABLE WflStepAction (
  wflStepActionId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  relatedStepId BIGINT,
  nextStepId BIGINT,
  prevStepId BIGINT,
  terminal BOOLEAN NOT NULL
);

-- The action codes a step action uses.
CREATE TABLE WflStepActionCode (
  wflStepActionId BIGINT NOT NULL,
  actionCode BIGINT NOT NULL
);

-- Admin REST resources (plugin registration, mobile devices, duplicate check, profile history,
-- profile configuration) and the user and user-group services.

-- The user groups of an organisation, and the groups that users are members of.
CREATE TABLE UserGroup (
  Id BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  OrgId BIGINT NOT NULL,
  Name VARCHAR(255) NOT NULL
);
CREATE TABLE UserRole (
  UserId BIGINT NOT NULL,
  UserGroupId BIGINT NOT NULL
);

-- PIN accounts: users of UserAccount whose password is their PIN.
CREATE TABLE Pin (
  Id BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
  UserIdId BIGINT NOT NULL,
  ExtAccountName VARCHAR(255) NOT NULL
);

-- Plugin registrations: the PIN account of a site's plugin. LastAccess is the time the
-- registration was last used, at first the time it was made.
CREATE TABLE PluginReg (
  Id BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
  PinId BIGINT NOT NULL,
  SecSignIdId BIGINT,
  Email VARCHAR(255),
  PluginName VARCHAR(255) NOT NULL,
  SiteName VARCHAR(255) NOT NULL,
  Url VARCHAR(255) NOT NULL,
  PluginType BIGINT NOT NULL,
  RemoteIp VARCHAR(64) NOT NULL,
  SiteAccess TIMESTAMP NOT NULL,
  LastAccess TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  LastModified TIMESTAMP
);

-- The mobile devices of SecSign IDs (with the names the OpenID Connect tokens carry), their types
-- (1 iOS, 2 Android), and changes of devices that wait for approval (at most one per device).
CREATE TABLE MobileDeviceType (
  Id BIGINT NOT NULL PRIMARY KEY
);
INSERT INTO MobileDeviceType (Id) VALUES (1), (2);
CREATE TABLE MobileDevice (
  Id BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
  SecSignIdId BIGINT NOT NULL,
  DeviceIndex BIGINT NOT NULL,
  Enabled BOOLEAN NOT NULL,
  Name VARCHAR(255)
);
CREATE TABLE MobDeviceShadow (
  MobileDeviceId BIGINT NOT NULL PRIMARY KEY,
  SecSignIdId BIGINT NOT NULL,
  DeviceIndex BIGINT NOT NULL,
  Enabled BOOLEAN NOT NULL,
  OrgId BIGINT NOT NULL,
  ModifiedBy BIGINT NOT NULL,
  DateChanged TIMESTAMP NOT NULL,
  ActionType VARCHAR(32) NOT NULL
);

-- Rights of organisations, e.g. welroren.secsignid.rest.v1.SecSignId.blockMobileDevices: the
-- changes they name wait for approval.
CREATE TABLE OrgPermission (
  OrgId BIGINT NOT NULL,
  Permission VARCHAR(255) NOT NULL
);

-- The duplicate check of an organisation and the profile fields it compares.
CREATE TABLE DuplCheckConf (
  Id BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
  OrgId BIGINT NOT NULL,
  ProfileUpdate BOOLEAN,
  DateChanged TIMESTAMP NOT NULL,
  ModifiedBy BIGINT
);
CREATE TABLE DuplCheckItem (
  DuplCheckConfId BIGINT NOT NULL,
  ColumnName VARCHAR(64) NOT NULL,
  IgnoreNullValues BOOLEAN
);

-- The changes of SecSign IDs' profiles.
CREATE TABLE ProfileHistory (
  Id BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
  SecSignIdId BIGINT NOT NULL,
  ProfileChangeType BIGINT NOT NULL,
  DateChanged TIMESTAMP NOT NULL,
  Description VARCHAR(1024)
);

-- The profile configuration of an organisation: the profile fields on or off, and the positions
-- of first and last name in the displayed name.
CREATE TABLE IdProfileConf (
  OrgId BIGINT NOT NULL PRIMARY KEY,
  DateChanged TIMESTAMP NOT NULL,
  ModifiedBy BIGINT,
  Title BOOLEAN,
  FirstName BOOLEAN,
  LastName BOOLEAN,
  EmailAddress BOOLEAN,
  BirthDate BOOLEAN,
  IndexFirstName INT,
  IndexLastName INT
);

-- The workflow configuration of an organisation: its settings by name (an option is on with the
-- value 'true'); what it does not set has the code's defaults.
CREATE TABLE WorkflowConf (
  OrgId BIGINT NOT NULL,
  Name VARCHAR(64) NOT NULL,
  Value VARCHAR(1024)
);

-- OpenID Connect provider (OidcRequestHandler). Clients: AllowedUserId is the UserAccount whose
-- credentials may get client_credentials tokens and use the introspection endpoint; LdapConnectorId
-- the directory (ExtLdapDir) whose accounts are checked before tokens are issued (null for none).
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

-- An organisation's theme as the REST resources change it: the logos
-- and, for each type of logo (header, login, favicon, email), the logo the organisation shows.
-- The FIDO metadata: the MDS3 BLOBs (JWTs) as fetched, the one stored last holds; the users'
-- FIDO credentials with the key identifier of their authenticator's attestation certificate.
CREATE TABLE OrgThemeImage (
  Id BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  OrgId BIGINT NOT NULL,
  Name VARCHAR(255) NOT NULL,
  Description VARCHAR(1024),
  ImageData BLOB NOT NULL
);
CREATE TABLE ThemeLogoType (
  OrgId BIGINT NOT NULL,
  LogoType VARCHAR(32) NOT NULL,
  OrgThemeImageId BIGINT NOT NULL,
  PRIMARY KEY (OrgId, LogoType)
);
CREATE TABLE FidoMetadata (
  Id BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  MetadataBlob CLOB NOT NULL
);
CREATE TABLE FidoCredential (
  Id BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  OwnerId BIGINT NOT NULL,
  AttestationKeyId VARCHAR(255)
);

-- ===== Workflow: portfolio lists, managers and observers, approvals, closures, reminders, mail
-- history, directory groups (WorkflowPortfolioListService, WorkflowMailer)

-- Managers and observers of a portfolio: a user, a user group or a directory group; those of a
-- template (workflowId) are given to its portfolios.
CREATE TABLE WorkflPfManager (
  workflPfManagerId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflPortfolioId BIGINT,
  workflowId BIGINT,
  userId BIGINT,
  userGroupId BIGINT,
  genericUserGroupId BIGINT
);
CREATE TABLE WorkflPfObserver (
  workflPfObserverId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflPortfolioId BIGINT,
  workflowId BIGINT,
  userId BIGINT,
  userGroupId BIGINT,
  genericUserGroupId BIGINT
);

-- Workflows (templates) of an organisation, and the contexts portfolios are started in.
-- A template: its short name, context and index in the context, inbox, creator and creation time.
CREATE TABLE Workflow (
  workflowId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  orgId BIGINT,
  deleted BOOLEAN,
  shortName VARCHAR(255),
  workflowContextId BIGINT,
  wrkflContextIndex BIGINT,
  template BOOLEAN,
  started BOOLEAN,
  finished BOOLEAN,
  emailInboxId BIGINT,
  createdBy BIGINT,
  dateCreated TIMESTAMP,
  templateNote VARCHAR(4000),
  permalink VARCHAR(255)
);
CREATE TABLE WorkflowContext (
  workflowContextId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  orgId BIGINT,
  configId BIGINT,
  name VARCHAR(255),
  supportManual VARCHAR(1024),
  supportWebsite VARCHAR(1024),
  supportInfoText VARCHAR(4000),
  supportEmail VARCHAR(255),
  supportPhone VARCHAR(64),
  startDay INT,
  endDay INT,
  startHour INT,
  endHour INT,
  language VARCHAR(8)
);

-- Document patterns: whether external signers may see and sign their documents.
CREATE TABLE WorkflDocPattern (
  workflDocPatternId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  externalVisible BOOLEAN,
  externalSignable BOOLEAN
);

-- The approvals portfolios wait for (type 4: invalidation) and their values.
CREATE TABLE WorkflPfApproval (
  workflPfApprovalId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflPortfolioId BIGINT,
  workflPfStepId BIGINT,
  approvalType BIGINT
);
CREATE TABLE WorkflApprovData (
  workflApprovDataId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflPfApprovalId BIGINT,
  name VARCHAR(255),
  value VARCHAR(4000)
);

-- Refusals of portfolios (the refused one, the one made to resubmit it, "docId#|page#|reason") and the
-- documents kept beside portfolio documents (the reports of their invalidation).
CREATE TABLE WorkflPfRefuse (
  workflPfRefuseId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflPortfolioId BIGINT,
  newPortfolioId BIGINT,
  refuseInfo VARCHAR(4000)
);
CREATE TABLE WorkflRevsnDoc (
  workflRevsnDocId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflDocumentId BIGINT,
  workflPortfolioId BIGINT,
  workflPfStepId BIGINT,
  fileName VARCHAR(255),
  data BLOB,
  createdBy BIGINT,
  created TIMESTAMP
);

-- Values applications stored with portfolios (e.g. redirectToApplicationAtWorkflowEnd.Url).
CREATE TABLE WorkflPfMetaData (
  workflPfMetaDataId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflPortfolioId BIGINT,
  orgId BIGINT,
  name VARCHAR(255),
  value VARCHAR(4000)
);

-- Closures: addresses mailed at the finish or a withdrawal of a portfolio, with the files of the zip;
-- those of a template (workflowId) are given to its portfolios.
CREATE TABLE WorkflPfClosure (
  workflPfClosureId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflPortfolioId BIGINT,
  workflowId BIGINT,
  emailAddress VARCHAR(255),
  link VARCHAR(1000),
  title VARCHAR(255),
  subject VARCHAR(255),
  addDocuments BOOLEAN,
  addSignatures BOOLEAN,
  addReport BOOLEAN,
  addProtocol BOOLEAN,
  onFinish BOOLEAN,
  onWithdraw BOOLEAN
);

-- The reminders sent for a portfolio step.
CREATE TABLE WrkflPfSgnrRmdr (
  wrkflPfSgnrRmdrId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflPortfolioId BIGINT,
  workflPfStepId BIGINT,
  signerReminderCount INT,
  lastSignerReminder TIMESTAMP,
  inactiveReminderCount INT,
  lastInactiveReminder TIMESTAMP
);

-- The mails the workflow sent (emailType: EmailType codes; documentType: DOCUMENT, SIGNATURE,
-- REPORT, PROTOCOL, WEB_FORM).
CREATE TABLE WflEmailHistory (
  wflEmailHistoryId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  sendDate TIMESTAMP,
  emailAddress VARCHAR(255),
  emailType INT,
  messageId VARCHAR(255),
  workflPortfolioId BIGINT,
  workflPfStepId BIGINT,
  workflDocumentId BIGINT,
  documentName VARCHAR(255),
  documentType VARCHAR(32),
  recipientId BIGINT
);

-- The note address of a portfolio: it gets a copy of the portfolio's mails.
CREATE TABLE PortfolioNote (
  workflPortfolioId BIGINT NOT NULL,
  emailAddress VARCHAR(255) NOT NULL
);

-- Directory groups: an LDAP group (dirType 14 or 3, connector ExtLdapDir, groupRef its DN) or an
-- Azure AD group (dirType 2, groupRef its id); LDAP directories (Active Directory) of an
-- organisation (realm), also those whose accounts OpenID Connect clients check.
CREATE TABLE GenericUserGroup (
  genericUserGroupId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  orgId BIGINT,
  name VARCHAR(255),
  dirType INT,
  extLdapDirId BIGINT,
  groupRef VARCHAR(1000)
);
CREATE TABLE ExtLdapDir (
  extLdapDirId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  orgId BIGINT,
  dirType INT,
  host VARCHAR(255),
  port INT,
  baseDn VARCHAR(1000),
  bindDn VARCHAR(1000),
  bindPassword VARCHAR(255),
  userNameAttribute VARCHAR(64)
);

-- ===== Workflow templates (WorkflowTemplateResource): document templates, the mail inbox,
-- editors and users, steps and their forms.

-- Document templates, attached to the workflow template (workflowId) that starts portfolios with them.
CREATE TABLE WorkflDocTmplt (
  workflDocTmpltId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflowId BIGINT,
  data BLOB
);

-- The address at which a workflow template (Workflow.emailInboxId) receives mails.
CREATE TABLE EmailInbox (
  emailInboxId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  address VARCHAR(255)
);

-- The editors (memberRole 'editor') and users ('user') of a template: a user or user group
-- (userType 'user' or 'group') by name.
CREATE TABLE WorkflTmpltMember (
  workflTmpltMemberId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflowId BIGINT,
  memberRole VARCHAR(16),
  name VARCHAR(255),
  userType VARCHAR(16)
);

-- The steps of a template in their order, with the form their signers fill.
CREATE TABLE WorkflowStep (
  workflowStepId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflowId BIGINT,
  stepIndex BIGINT,
  name VARCHAR(255),
  formId BIGINT
);

-- The forms of an organisation that the signers of steps fill.
CREATE TABLE Form (
  formId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  orgId BIGINT,
  name VARCHAR(255),
  definition CLOB,
  deleted BOOLEAN
);

-- ===== Signing services (RemoteSignatureService, TrustedListSignHandler)

-- The settings of the visible signatures (annotations) of PDF signatures of an organisation, one row
-- per annotation type (typeId: 2 signature of a known signer, 6 of an unknown one, 24 initials, the
-- portal's 1000 more): position and size, texts, fonts, colours (#rrggbb), images, and which images
-- a signer must or may give.
CREATE TABLE SigAnnotation (
  sigAnnotationId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  orgId BIGINT, typeId BIGINT, displayAnnotation BOOLEAN, description VARCHAR(1024), location VARCHAR(255),
  reason VARCHAR(255), contactInfoTypeId INT, width INT, height INT, padding INT, paddingLeft INT, paddingTop INT,
  paddingRight INT, paddingBottom INT, showDate BOOLEAN, showTime BOOLEAN, showContactInfo BOOLEAN, showReason BOOLEAN,
  showLocation BOOLEAN, showDescription BOOLEAN, annotLabels VARCHAR(1024), showSignedPhrase BOOLEAN,
  scaleAnnotElements BOOLEAN, adjustWidth BOOLEAN, adjustHeight BOOLEAN, fontSize INT, initialFontSize INT,
  initialHandwritingFontFace VARCHAR(255), fontColor VARCHAR(16), backgroundColor VARCHAR(16),
  transparentBackground BOOLEAN, backgroundImageLayout INT, backgroundImage BLOB, frameColor VARCHAR(16),
  frameThickness INT, signerIcon BLOB, showSignerIcon BOOLEAN, signerIconAsHighAsAnnotation BOOLEAN,
  signerIconLayout INT, signerIconIndex INT, userSignatureImageAsHighAsAnnotation BOOLEAN,
  userSignatureImageLayout INT, userSignatureImageIndex INT, userSignatureImageAsBackgroundImage BOOLEAN,
  backgroundImageTextOverlay BOOLEAN, signatureImageRequired BOOLEAN, automaticSignature BOOLEAN,
  automaticInitials BOOLEAN, profileSignature BOOLEAN, useWorkflowOptions BOOLEAN, allowTextSettingsOverride BOOLEAN,
  useItemSize BOOLEAN
);

-- The annotations of organisation 1 for signatures of known (2) and unknown (6) signers: name and date.
INSERT INTO SigAnnotation (orgId, typeId, displayAnnotation, showDate, showContactInfo, width, height, contactInfoTypeId)
  VALUES (1, 2, TRUE, TRUE, TRUE, 200, 60, 1), (1, 6, TRUE, TRUE, TRUE, 200, 60, 1);

-- The signature images of users.
CREATE TABLE SigImg (
  sigImgId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  userIdId BIGINT,
  image BLOB
);

-- The signature annotation options of a portfolio for one annotation (null: the annotation's own).
CREATE TABLE WfPfAnnotOptions (
  wfPfAnnotOptionsId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflPortfolioId BIGINT,
  sigAnnotationId BIGINT,
  showContactInfo BOOLEAN,
  showDateTime BOOLEAN,
  showReason BOOLEAN,
  reason VARCHAR(255)
);

-- The procuration patterns of an organisation: the addition to the signer's name.
CREATE TABLE WflProcurePttrn (
  wflProcurePttrnId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  orgId BIGINT,
  signerNameAddition VARCHAR(255)
);

-- The names of the workflow action types.
CREATE TABLE WflActionType (
  Id BIGINT NOT NULL PRIMARY KEY,
  ActionType VARCHAR(64)
);

-- The fields forms are made of (typeId 1 text, 2 multi-line text, 3 choice).
CREATE TABLE Field (
  fieldId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  orgId BIGINT,
  name VARCHAR(255),
  deleted BOOLEAN,
  typeId BIGINT
);

-- The fields placed in a form in their order: page (from 0), position and size in points from the
-- top left corner, whether required, default value (a multi-line text as bytes).
CREATE TABLE FormComponent (
  formComponentId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  formId BIGINT, sequence INT, fieldId BIGINT, fieldName VARCHAR(255), page INT, x BIGINT, y BIGINT,
  width BIGINT, height BIGINT, required BOOLEAN, readOnly BOOLEAN, defaultValue VARCHAR(4000), defaultBinaryValue BLOB
);

-- The values of the components of filled forms (form instances).
CREATE TABLE FormFieldValue (
  formFieldValueId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  formId BIGINT,
  formInstanceId BIGINT,
  componentId BIGINT,
  fieldValue VARCHAR(4000),
  binaryValue BLOB
);

-- The history of signature processes, one row per document and phase (1 started, 2 finished): the
-- signer (or the portal user's name), organisation, remote process, provider type, time, client
-- address and agent, attempts, portfolio step and document.
CREATE TABLE RemoteSigHstry (
  remoteSigHstryId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  signerId BIGINT, userName VARCHAR(255), orgId BIGINT, remoteProcessId VARCHAR(255), providerType BIGINT,
  phase BIGINT, useDate TIMESTAMP, hostAddress VARCHAR(64), clientInfo VARCHAR(1024), attempts INT,
  portfolioId BIGINT, stepId BIGINT, itemId BIGINT, documentName VARCHAR(255)
);

-- The remote signature providers of organisations: type (1 and 2 sign-me, 3 and 4 Swisscom, 5 the
-- DocuSign signature appliance), name, authentication context class (ACR), the URL of the
-- provider's service, the signatures offered (qualified, advanced, seal, simple), enabled or not.
CREATE TABLE RemoteSigProv (
  remoteSigProvId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  orgId BIGINT, type BIGINT, name VARCHAR(255), acr VARCHAR(255), applianceUrl VARCHAR(1024),
  qualified BOOLEAN, advanced BOOLEAN, seal BOOLEAN, simple BOOLEAN, enabled BOOLEAN
);

-- The accounts of users at remote signature providers: user name or identity id, and password.
CREATE TABLE RemSigProvAccnt (
  remSigProvAccntId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  userIdId BIGINT, remoteSigProvId BIGINT, username VARCHAR(255), identityId VARCHAR(1024), password VARCHAR(255)
);

-- The workflow mail patterns (new format, English) of organisation 1.
INSERT INTO EMailPattern (OrgId, EMailGroupId, TypeId, LanguageId, Subject, Message, NewFormat) VALUES
  (1, 1, 18, 1, 'Please sign: %WORKFLOW_NAME%',
   '%WORKFLOW_STARTER_NAME% asks you to %WORKFLOW_ACTION% %DOCUMENT_NAMES% in the workflow %WORKFLOW_NAME%.
%SIGNATURE_PORTAL_EXT_SIGNATURE_URL%', TRUE),
  (1, 1, 19, 1, 'Workflow finished: %WORKFLOW_NAME%',
   'The workflow %WORKFLOW_NAME% of %WORKFLOW_STARTER_NAME% has finished.
Documents: %DOCUMENT_NAMES%', TRUE),
  (1, 1, 20, 1, 'Workflow failed: %WORKFLOW_NAME%',
   'The workflow %WORKFLOW_NAME% of %WORKFLOW_STARTER_NAME% ended with an error.
Documents: %DOCUMENT_NAMES%', TRUE),
  (1, 1, 21, 1, 'Workflow cancelled: %WORKFLOW_NAME%',
   'The workflow %WORKFLOW_NAME% of %WORKFLOW_STARTER_NAME% was cancelled.
Documents: %DOCUMENT_NAMES%
Invalidated: %INVALIDATED_DOCUMENT_NAMES%', TRUE),
  (1, 1, 23, 1, 'Please sign: %WORKFLOW_NAME%',
   '%WORKFLOW_STARTER_NAME% asks you to %WORKFLOW_ACTION% %DOCUMENT_NAMES% in the workflow %WORKFLOW_NAME%.
%SIGNATURE_PORTAL_SIGNATURE_URL%
%WORKFLOW_SIGNER_NOTE%%REMOVE_WORKFLOW_PREV_SIGNER%
Previous signer: %WORKFLOW_PREV_SIGNER_NAME%%REMOVE_WORKFLOW_PREV_SIGNER%%REMOVE_WORKFLOW_NEXT_SIGNER%
Next signer: %WORKFLOW_NEXT_SIGNER_NAME%%REMOVE_WORKFLOW_NEXT_SIGNER%', TRUE),
  (1, 1, 24, 1, 'Workflow finished: %WORKFLOW_NAME%',
   'The workflow %WORKFLOW_NAME% that you signed has finished.
Documents: %DOCUMENT_NAMES%
%SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL%', TRUE),
  (1, 1, 25, 1, 'Workflow finished: %WORKFLOW_NAME%',
   'Your workflow %WORKFLOW_NAME% has finished.
Documents: %DOCUMENT_NAMES%
%SIGNATURE_PORTAL_DASHBOARD_URL%', TRUE),
  (1, 1, 26, 1, 'Workflow finished: %WORKFLOW_NAME%',
   'The workflow %WORKFLOW_NAME% that you signed has finished.
Documents: %DOCUMENT_NAMES%
%DOWNLOAD_PORTFOLIO_LINK% (%DOWNLOAD_PF_LINK_LIFE% days)', TRUE),
  (1, 1, 27, 1, 'Workflow cancelled: %WORKFLOW_NAME%',
   'The workflow %WORKFLOW_NAME% was cancelled. %WORKFLOW_SIGNER_NAME_FOR_REASON% %WORKFLOW_EMAIL_REASON%
Documents: %DOCUMENT_NAMES%', TRUE),
  (1, 1, 28, 1, 'Workflow cancelled: %WORKFLOW_NAME%',
   'Your workflow %WORKFLOW_NAME% was cancelled. %WORKFLOW_SIGNER_NAME_FOR_REASON% %WORKFLOW_EMAIL_REASON%
Documents: %DOCUMENT_NAMES%
%SIGNATURE_PORTAL_DASHBOARD_URL%', TRUE),
  (1, 1, 29, 1, 'Workflow cancelled: %WORKFLOW_NAME%',
   'The workflow %WORKFLOW_NAME% was cancelled. %WORKFLOW_SIGNER_NAME_FOR_REASON% %WORKFLOW_EMAIL_REASON%
Documents: %DOCUMENT_NAMES%
%DOWNLOAD_PORTFOLIO_LINK% (%DOWNLOAD_PF_LINK_LIFE% days)', TRUE),
  (1, 1, 30, 1, 'Approval needed: %WORKFLOW_NAME%',
   'The workflow %WORKFLOW_NAME% waits for your approval: %WORKFLOW_APPROVAL%.
Documents: %DOCUMENT_NAMES%
%SIGNATURE_PORTAL_DASHBOARD_URL%', TRUE),
  (1, 1, 31, 1, 'Workflow failed: %WORKFLOW_NAME%',
   'The workflow %WORKFLOW_NAME% that you sign ended with an error. %WORKFLOW_EMAIL_REASON%
Documents: %DOCUMENT_NAMES%', TRUE),
  (1, 1, 32, 1, 'Workflow failed: %WORKFLOW_NAME%',
   'Your workflow %WORKFLOW_NAME% ended with an error. %WORKFLOW_EMAIL_REASON%
Documents: %DOCUMENT_NAMES%
%SIGNATURE_PORTAL_DASHBOARD_URL%', TRUE),
  (1, 1, 34, 1, 'Step delegated to you: %WORKFLOW_NAME%',
   '%WORKFLOW_SIGNER_DELEGATED_NAME%, a step of the workflow %WORKFLOW_NAME% was delegated to you: %WORKFLOW_ACTION% %DOCUMENT_NAMES%.
%SIGNATURE_PORTAL_SIGNATURE_URL%', TRUE),
  (1, 1, 35, 1, 'Step delegated to you: %WORKFLOW_NAME%',
   '%WORKFLOW_SIGNER_DELEGATED_NAME%, a step of the workflow %WORKFLOW_NAME% of %WORKFLOW_STARTER_NAME% was delegated to you: %WORKFLOW_ACTION% %DOCUMENT_NAMES%.', TRUE),
  (1, 1, 36, 1, 'Reminder: please sign %WORKFLOW_NAME%',
   'The workflow %WORKFLOW_NAME% still waits for you to %WORKFLOW_ACTION% %DOCUMENT_NAMES%.
%SIGNATURE_PORTAL_SIGNATURE_URL%', TRUE),
  (1, 1, 37, 1, 'Reminder: please sign %WORKFLOW_NAME%',
   'The workflow %WORKFLOW_NAME% of %WORKFLOW_STARTER_NAME% still waits for you to %WORKFLOW_ACTION% %DOCUMENT_NAMES%.
%SIGNATURE_PORTAL_EXT_SIGNATURE_URL%', TRUE),
  (1, 1, 38, 1, 'Inactive workflow: %WORKFLOW_NAME%',
   'Your workflow %WORKFLOW_NAME% (started %WORKFLOW_START_DATE%) still waits for %WORKLOW_SIGNER_NAME%.
Documents: %DOCUMENT_NAMES%
%SIGNATURE_PORTAL_DASHBOARD_URL%', TRUE),
  (1, 1, 39, 1, 'Signers needed: %WORKFLOW_NAME%',
   'The workflow %WORKFLOW_NAME% needs signers for its placeholders before it can go on.
Documents: %DOCUMENT_NAMES%
%SIGNATURE_PORTAL_DASHBOARD_URL%', TRUE),
  (1, 1, 40, 1, 'Workflow changed: %WORKFLOW_NAME%',
   'The workflow %WORKFLOW_NAME% of %WORKFLOW_STARTER_NAME% was changed. Documents: %DOCUMENT_NAMES%
%SIGNATURE_PORTAL_SIGNATURE_URL%%REMOVE_WORKFLOW_PREV_SIGNER%
Previous signer: %WORKFLOW_PREV_SIGNER_NAME%%REMOVE_WORKFLOW_PREV_SIGNER%%REMOVE_WORKFLOW_NEXT_SIGNER%
Next signer: %WORKFLOW_NEXT_SIGNER_NAME%%REMOVE_WORKFLOW_NEXT_SIGNER%', TRUE),
  (1, 1, 41, 1, 'Workflow changed: %WORKFLOW_NAME%',
   'The workflow %WORKFLOW_NAME% of %WORKFLOW_STARTER_NAME% was changed. Documents: %DOCUMENT_NAMES%', TRUE),
  (1, 1, 51, 1, 'Workflow invalidated: %WORKFLOW_NAME%',
   'The workflow %WORKFLOW_NAME% was invalidated. %WORKFLOW_SIGNER_NAME_FOR_REASON% %WORKFLOW_EMAIL_REASON%
Invalidated: %INVALIDATED_DOCUMENT_NAMES%', TRUE),
  (1, 1, 52, 1, 'Workflow invalidated: %WORKFLOW_NAME%',
   'Your workflow %WORKFLOW_NAME% was invalidated. %WORKFLOW_SIGNER_NAME_FOR_REASON% %WORKFLOW_EMAIL_REASON%
Invalidated: %INVALIDATED_DOCUMENT_NAMES%', TRUE),
  (1, 1, 53, 1, 'Workflow invalidated: %WORKFLOW_NAME%',
   'The workflow %WORKFLOW_NAME% was invalidated. %WORKFLOW_SIGNER_NAME_FOR_REASON% %WORKFLOW_EMAIL_REASON%
Invalidated: %INVALIDATED_DOCUMENT_NAMES%
%DOWNLOAD_PORTFOLIO_LINK% (%DOWNLOAD_PF_LINK_LIFE% days)', TRUE),
  (1, 1, 62, 1, 'Workflows to be deleted',
   '%NUMBER_DELETED_PORTFOLIOS% of your workflows will be deleted on %DELETION_DATE%: %DELETED_PORTFOLIOS%', TRUE),
  (1, 1, 64, 1, 'Workflow created: %WORKFLOW_NAME%',
   'The workflow %WORKFLOW_NAME% was created on %WORKFLOW_CREATE_DATE% and waits to be started.
%SIGNATURE_PORTAL_DASHBOARD_URL%', TRUE),
  (1, 1, 69, 1, 'Workflow refused: %WORKFLOW_NAME%',
   'The workflow %WORKFLOW_NAME% was refused on %WORKFLOW_REJECTION_DATE%.
%SIGNATURE_PORTAL_DASHBOARD_URL%', TRUE),
  (1, 1, 70, 1, 'eID name mismatch: %WORKFLOW_NAME%',
   'The name on the eID of a signer of the workflow %WORKFLOW_NAME% does not match the signer''s name.
%SIGNATURE_PORTAL_DASHBOARD_URL%', TRUE);

-- ===== Signature portal: archive downloads (ArchiveDownloadPage), bulk signing (BulkSignPage),
-- the external signers' wizard (SignaturePublicPortal)

-- Archived portfolios: organisation, owner, the time of the last download (fetchValue) and the
-- hash over these values.
CREATE TABLE ArchPortfolio (
  archPortfolioId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  orgId BIGINT,
  ownerId BIGINT,
  fetchValue TIMESTAMP,
  hash VARCHAR(64)
);

-- The documents of archived portfolios with the verification report (PDF) of their signatures;
-- options: JSON text with the download count.
CREATE TABLE ArchDocument (
  archDocumentId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  archPortfolioId BIGINT,
  fileName VARCHAR(255),
  content BLOB,
  report BLOB,
  options VARCHAR(1024)
);

-- Bulk signing processes with their signers (JSON object of the CSV import).
CREATE TABLE BulkSignProcess (
  bulkSignProcessId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  signers CLOB
);

-- The options of how the signer of a portfolio step may act: access type (1 none, 2 OTP by SMS,
-- 3 OTP by e-mail, 6/7 eID), action type and signature approval type (sigType).
CREATE TABLE WflActionOption (
  wflActionOptionId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  workflPfStepId BIGINT,
  accessTypeId BIGINT,
  actionTypeId BIGINT,
  sigType BIGINT
);
