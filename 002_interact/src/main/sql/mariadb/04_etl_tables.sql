-- Event-pattern report tables, the target of the pattern-state ETL tools (evpatetl/app/EvPatETLEngine and
-- patternetl/app/Engine). Written from the SQL those tools run; times are epoch milliseconds except in
-- UACI_ETLPatternStateRun. evpatetl fills only the columns it names and leaves the rest NULL.

-- One row per audience and pattern; State: -2 disabled, -1 expired, otherwise the pattern's state.
CREATE TABLE IF NOT EXISTS UACI_ETLPatternState (
  PatternStateInstanceId BIGINT       NOT NULL,
  AudienceLevel          VARCHAR(64)  NULL,
  AudienceId             VARCHAR(256) NOT NULL,
  PatternId              BIGINT       NOT NULL,
  State                  INT          NULL,
  TotalCountScore        INT          NULL,
  ExpectedCountScore     INT          NULL,
  UpdateTime             BIGINT       NULL,
  ActivationTime         BIGINT       NULL,
  PRIMARY KEY (PatternStateInstanceId),
  KEY UACI_ETLPatternState_Pat (PatternId, State),
  KEY UACI_ETLPatternState_Aud (AudienceLevel, AudienceId, PatternId)
);

-- The event counters of one pattern state.
CREATE TABLE IF NOT EXISTS UACI_ETLPatternStateItem (
  PatternStateInstanceId BIGINT NOT NULL,
  EventId                BIGINT NOT NULL,
  EventCount             INT    NULL,
  EventWeight            BIGINT NULL,
  PRIMARY KEY (PatternStateInstanceId, EventId)
);

-- Patterns (Type > 0) and events (Type -1) of the deployed channels.
CREATE TABLE IF NOT EXISTS UACI_ETLPatternEventInfo (
  PatternEventId BIGINT       NOT NULL,
  Name           VARCHAR(256) NULL,
  CategoryId     BIGINT       NULL,
  CategoryName   VARCHAR(256) NULL,
  ICId           BIGINT       NULL,
  ICName         VARCHAR(256) NULL,
  SourceDB       VARCHAR(256) NULL,
  Type           INT          NULL,
  UpdateTime     BIGINT       NULL,
  StartTime      BIGINT       NULL,
  EndTime        BIGINT       NULL,
  resetDuration  BIGINT       NULL,
  isEnabled      INT          NULL,
  PRIMARY KEY (PatternEventId),
  KEY UACI_ETLPatternEventInfo_IC (ICId)
);

-- One row per ETL run; Status: 1 running, 2 cancelled, 3 done.
CREATE TABLE IF NOT EXISTS UACI_ETLPatternStateRun (
  Starttime DATETIME(3) NOT NULL,
  Endtime   DATETIME(3) NULL,
  Status    INT         NOT NULL,
  KEY UACI_ETLPatternStateRun_Start (Starttime)
);
