-- Learning tables (general|learningTablesDataSource), used when offerserving|optimizationType = BuiltInLearning.
-- Written from the SQL of treatment/optimization/impl/v2; StartTime and RecordTime are epoch milliseconds.

-- Summary per offer, attribute and value; AttributeType: 0 number, 1 string, 2 date.
CREATE TABLE IF NOT EXISTS UACI_OfferStats (
  OfferId        BIGINT       NOT NULL,
  AttributeName  VARCHAR(256) NOT NULL,
  AttributeValue VARCHAR(256) NOT NULL,
  AttributeType  INT          NULL,
  PresentCount   BIGINT       NULL,
  AcceptCount    BIGINT       NULL,
  AcceptRWA      DOUBLE       NULL,
  RejectRWA      DOUBLE       NULL,
  Predictability INT          NULL,
  StartTime      BIGINT       NULL,
  KEY UACI_OfferStats_Offer (OfferId, AttributeName, AttributeValue)
);

-- Summary per offer.
CREATE TABLE IF NOT EXISTS UACI_OfferStatsAll (
  OfferId      BIGINT NOT NULL,
  AcceptRWA    DOUBLE NULL,
  AcceptCount  BIGINT NULL,
  PresentCount BIGINT NULL,
  StartTime    BIGINT NULL,
  PRIMARY KEY (OfferId)
);

-- Raw counts per attribute value, written every insertRawStatsIntervalInMinutes. The aggregator works on the two
-- tables in turn (UACI_OfferStatsLck PrevTableName/CurrentTableName) and empties the one it has aggregated.
CREATE TABLE IF NOT EXISTS UACI_OfferStatsTx (
  SeqNum         BIGINT       NOT NULL AUTO_INCREMENT,
  OfferId        BIGINT       NOT NULL,
  AttributeName  VARCHAR(256) NULL,
  AttributeValue VARCHAR(256) NULL,
  AttributeType  INT          NULL,
  AcceptCount    BIGINT       NULL,
  PresentCount   BIGINT       NULL,
  LogTime        DATETIME(3)  NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
  PRIMARY KEY (SeqNum),
  KEY UACI_OfferStatsTx_Log (LogTime)
);

CREATE TABLE IF NOT EXISTS UACI_OfferStatsTx_2 LIKE UACI_OfferStatsTx;

-- The writer and the queries name UACI_OfferStatsTx_Syn, a synonym on the other databases. The aggregator re-points
-- it only on DB2, SQL Server and Oracle, so here it is a plain view that always writes into UACI_OfferStatsTx.
CREATE VIEW IF NOT EXISTS UACI_OfferStatsTx_Syn AS SELECT * FROM UACI_OfferStatsTx;

-- Raw counts per offer.
CREATE TABLE IF NOT EXISTS UACI_OfferTxAll (
  SeqNum       BIGINT      NOT NULL AUTO_INCREMENT,
  OfferId      BIGINT      NOT NULL,
  AcceptCount  BIGINT      NULL,
  PresentCount BIGINT      NULL,
  LogTime      DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
  PRIMARY KEY (SeqNum),
  KEY UACI_OfferTxAll_Log (LogTime)
);

-- Aggregation lock and state. LastTxId: -1 in process, 0 none, 1 succeeded, 99 failed; Version goes up with every
-- hold. The one row is what "SELECT ... FOR UPDATE" locks, so runtimes sharing these tables aggregate one at a time.
CREATE TABLE IF NOT EXISTS UACI_OfferStatsLck (
  LastMergeTimeStamp  DATETIME(3)  NULL,
  LastTxId            BIGINT       NULL,
  PrevTableName       VARCHAR(64)  NULL,
  CurrentTableName    VARCHAR(64)  NULL,
  RecordsAggregated   BIGINT       NULL,
  AggregationDuration BIGINT       NULL,
  Version             INT          NOT NULL DEFAULT 0
);

INSERT INTO UACI_OfferStatsLck (LastMergeTimeStamp, LastTxId, PrevTableName, CurrentTableName, Version)
  SELECT NULL, 0, 'UACI_OfferStatsTx_2', 'UACI_OfferStatsTx', 0 FROM DUAL
  WHERE NOT EXISTS (SELECT 1 FROM UACI_OfferStatsLck);

-- Values kept per attribute name; the other values are aggregated under an overflow value.
CREATE TABLE IF NOT EXISTS UACI_AttributeValue (
  AttributeName  VARCHAR(256) NOT NULL,
  AttributeValue VARCHAR(256) NULL,
  AttributeType  INT          NULL
);

-- Dynamic learning attributes: the session variables that hold each attribute's name and value.
CREATE TABLE IF NOT EXISTS UACI_AttributeList (
  AttributeName    VARCHAR(256) NOT NULL,
  AttributeNameCol VARCHAR(256) NULL,
  AttributeValCol  VARCHAR(256) NULL
);

-- Original attribute values (Built-in Learning Config|saveOriginalValues); Action is the event's learning context.
CREATE TABLE IF NOT EXISTS UACI_LearningAttributeHist (
  RecordTime    BIGINT        NOT NULL,
  OfferId       BIGINT        NOT NULL,
  AttributeName VARCHAR(256)  NULL,
  StringValue   VARCHAR(1024) NULL,
  NumberValue   DOUBLE        NULL,
  DateTimeValue DATETIME(3)   NULL,
  Action        INT           NULL,
  Count         INT           NULL
);
