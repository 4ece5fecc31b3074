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
