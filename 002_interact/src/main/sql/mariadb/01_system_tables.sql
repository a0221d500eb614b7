-- System tables of the runtime (general|systemTablesDataSource), written from the SQL the code runs.
-- Names keep the code's spelling: MariaDB on Linux compares table names case-sensitively.

-- Deployments sent by the design-time side; DeploymentData is gzip(Java-serialized DeploymentPackage).
-- RTDepStatusID: 2 started, 3 deployed, 4 failed. IsActive 0 = undeployed.
CREATE TABLE IF NOT EXISTS UACI_RTDeployment (
  RTDeploymentID    BIGINT       NOT NULL,
  ICID              BIGINT       NOT NULL,
  DeploymentData    LONGBLOB     NULL,
  RTDepStatusID     INT          NOT NULL,
  DeploymentVersion BIGINT       NULL,
  CreateDate        DATETIME(3)  NULL,
  CreateBy          INT          NULL,
  UpdateDate        DATETIME(3)  NULL,
  UpdateBy          INT          NULL,
  Version           VARCHAR(64)  NULL,
  IsActive          INT          NOT NULL DEFAULT 1,
  PRIMARY KEY (RTDeploymentID),
  KEY UACI_RTDeployment_IC (ICID, RTDepStatusID)
);

-- Global deployment data (audience levels, offer attributes, ...): gzip(Java-serialized IGlobalData).
CREATE TABLE IF NOT EXISTS UACI_RTDepGlobal (
  RTDepGlobalID  BIGINT      NOT NULL,
  DeploymentData LONGBLOB    NULL,
  RTDepStatusID  INT         NOT NULL,
  CreateDate     DATETIME(3) NULL,
  CreateBy       INT         NULL,
  UpdateDate     DATETIME(3) NULL,
  UpdateBy       INT         NULL,
  PRIMARY KEY (RTDepGlobalID)
);

-- Id blocks per type: 1 contact, 2 response, 3 triggered message, 4 JMX attribute, 5 JMX stats, 6 treatment.
CREATE TABLE IF NOT EXISTS UACI_IDsByType (
  TypeID BIGINT NOT NULL,
  NextID BIGINT NOT NULL,
  PRIMARY KEY (TypeID)
);

-- Staging tables in use per audience level, written when the history services start.
CREATE TABLE IF NOT EXISTS UACI_CHRHAudMap (
  AudienceLevel      VARCHAR(64)  NOT NULL,
  CHStagingTable     VARCHAR(256) NULL,
  CHOfferAttribTable VARCHAR(256) NULL,
  RHStagingTable     VARCHAR(256) NULL,
  PRIMARY KEY (AudienceLevel)
);

-- One row per staging table while an external loader runs on it (row lock).
CREATE TABLE IF NOT EXISTS UACI_SvcTableLock (
  TableName VARCHAR(256) NOT NULL,
  PRIMARY KEY (TableName)
);

-- Offer counts of the constraints, shared by the runtime instances.
CREATE TABLE IF NOT EXISTS UACI_OfferCount (
  ConstraintID      BIGINT      NOT NULL,
  icID              BIGINT      NOT NULL,
  logTime           DATETIME(3) NOT NULL,
  CurrentOfferCount INT         NOT NULL,
  PRIMARY KEY (ConstraintID),
  KEY UACI_OfferCount_IC (icID)
);

-- Locked while old offer counts are purged; its rows are never read.
CREATE TABLE IF NOT EXISTS UACI_OfferCountLck (
  Dummy INT NULL
);
-- one row, so that the purge's SELECT ... FOR UPDATE on this table takes a lock
INSERT INTO UACI_OfferCountLck (Dummy) SELECT 1 FROM DUAL WHERE NOT EXISTS (SELECT * FROM UACI_OfferCountLck);

-- Versions of the event patterns; UpdateTime and CompatibleTime are epoch milliseconds.
CREATE TABLE IF NOT EXISTS UACI_EventPatterns (
  PatternID      BIGINT   NOT NULL,
  EventIds       TEXT     NULL,
  UpdateTime     BIGINT   NOT NULL,
  CompatibleTime BIGINT   NULL,
  DetailInfo     LONGTEXT NULL,
  ResetInfo      LONGTEXT NULL,
  KEY UACI_EventPatterns_Pattern (PatternID, UpdateTime)
);

-- Optional reset duration override (seconds) per pattern.
CREATE TABLE IF NOT EXISTS UACI_PatternStateResetDuration (
  patternId     BIGINT NOT NULL,
  resetDuration BIGINT NOT NULL,
  PRIMARY KEY (patternId)
);

-- Triggered messages waiting for delivery.
CREATE TABLE IF NOT EXISTS UACI_TriggeredMessage (
  id            BIGINT       NOT NULL,
  channel       VARCHAR(256) NULL,
  offer         LONGTEXT     NULL,
  handlerParam  TEXT         NULL,
  timeToDeliver DATETIME(3)  NULL,
  status        INT          NOT NULL,
  updateTS      DATETIME(3)  NULL,
  PRIMARY KEY (id)
);

-- API tokens (general|API|tokenAuthentication).
CREATE TABLE IF NOT EXISTS UACI_RTToken (
  token_id    VARCHAR(128) NOT NULL,
  user_id     BIGINT       NOT NULL,
  session_id  VARCHAR(256) NULL,
  create_date DATETIME(3)  NULL,
  dest_app    BIGINT       NULL,
  PRIMARY KEY (token_id)
);

-- Statistics (services|eligOpsStats, defaultedStats, eventActivity).
CREATE TABLE IF NOT EXISTS UACI_EligStat (
  ICID         BIGINT       NULL,
  ICName       VARCHAR(256) NULL,
  OfferID      BIGINT       NULL,
  OfferName    VARCHAR(256) NULL,
  TimeID       BIGINT       NULL,
  DateID       BIGINT       NULL,
  CellID       BIGINT       NULL,
  CellName     VARCHAR(256) NULL,
  CellCode     VARCHAR(64)  NULL,
  IPID         BIGINT       NULL,
  IPName       VARCHAR(256) NULL,
  EligibleOpps BIGINT       NULL,
  CampaignID   BIGINT       NULL
);

CREATE TABLE IF NOT EXISTS UACI_DefaultedStat (
  TimeID      BIGINT       NULL,
  DateID      BIGINT       NULL,
  SegmentID   BIGINT       NULL,
  SegmentName VARCHAR(256) NULL,
  IPID        BIGINT       NULL,
  IPName      VARCHAR(256) NULL,
  ICID        BIGINT       NULL,
  Occurrences BIGINT       NULL
);

CREATE TABLE IF NOT EXISTS UACI_EventActivity (
  ICID         BIGINT       NULL,
  ICName       VARCHAR(256) NULL,
  TimeID       BIGINT       NULL,
  DateID       BIGINT       NULL,
  EventID      BIGINT       NULL,
  EventName    VARCHAR(256) NULL,
  CategoryID   BIGINT       NULL,
  CategoryName VARCHAR(256) NULL,
  Occurrences  BIGINT       NULL
);

-- Centralized log (general|centralizedLogger); values are cut to the column sizes.
CREATE TABLE IF NOT EXISTS UACI_Log (
  LogTime    DATETIME(3)   NULL,
  Instance   VARCHAR(256)  NULL,
  Url        VARCHAR(1024) NULL,
  Thread     VARCHAR(256)  NULL,
  Logger     VARCHAR(256)  NULL,
  LogLevel   VARCHAR(16)   NULL,
  SessionID  VARCHAR(256)  NULL,
  Message    TEXT          NULL,
  StackTrace TEXT          NULL
);

-- JMX statistics written by a monitoring|activitySubscribers target of type RelationalDB.
CREATE TABLE IF NOT EXISTS UACI_MBeans (
  ID         INT           NOT NULL,
  ObjectName VARCHAR(1024) NOT NULL,
  PRIMARY KEY (ID)
);

CREATE TABLE IF NOT EXISTS UACI_MBeanAttributes (
  ID      INT          NOT NULL,
  MBeanID INT          NOT NULL,
  Name    VARCHAR(256) NOT NULL,
  PRIMARY KEY (ID)
);

CREATE TABLE IF NOT EXISTS UACI_JmxStats (
  ID           BIGINT       NOT NULL,
  RTName       VARCHAR(256) NULL,
  RTInstance   VARCHAR(256) NULL,
  CollectTime  DATETIME(3)  NULL,
  Status       VARCHAR(64)  NULL,
  CPU          DOUBLE       NULL,
  UsedHeap     BIGINT       NULL,
  MaxHeap      BIGINT       NULL,
  ResponseTime DOUBLE       NULL,
  Transactions INT          NULL,
  Errors       INT          NULL,
  HasDetail    INT          NULL,
  PRIMARY KEY (ID)
);

CREATE TABLE IF NOT EXISTS UACI_JmxStatsDetail (
  StatsID       BIGINT        NOT NULL,
  JmxAttrID     INT           NOT NULL,
  StringValue   VARCHAR(1024) NULL,
  NumberValue   DOUBLE        NULL,
  DateTimeValue DATETIME(3)   NULL
);
