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

-- Admin REST resources (plugin registration, mobile devices, duplicate check, profile history,
-- profile configuration) and the user and user-group services.

-- The full name of a user.
ALTER TABLE UserAccount ADD COLUMN FullName VARCHAR(255);

-- Organisations: their short names.
CREATE TABLE Org (
  Id BIGINT NOT NULL PRIMARY KEY,
  ShortName VARCHAR(64) NOT NULL
);

-- The user groups of an organisation, and the groups that users are members of.
CREATE TABLE UserGroup (
  Id BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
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

-- SecSign IDs (signing identities) and the user each belongs to.
CREATE TABLE SecSignID (
  Id BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
  Name VARCHAR(255) NOT NULL UNIQUE,
  UserIdId BIGINT
);

-- The mobile devices of SecSign IDs, their types (1 iOS, 2 Android), and changes of devices that
-- wait for approval (at most one per device).
CREATE TABLE MobileDeviceType (
  Id BIGINT NOT NULL PRIMARY KEY
);
INSERT INTO MobileDeviceType (Id) VALUES (1), (2);
CREATE TABLE MobileDevice (
  Id BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
  SecSignIdId BIGINT NOT NULL,
  DeviceIndex BIGINT NOT NULL,
  Enabled BOOLEAN NOT NULL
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

-- The workflow configuration of an organisation: its settings by name.
CREATE TABLE WorkflowConf (
  OrgId BIGINT NOT NULL,
  Name VARCHAR(64) NOT NULL,
  Value VARCHAR(1024)
);
