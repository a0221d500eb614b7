-- Tables of the audience level "Customer" (settings profile|Audience Levels|Customer|...), whose audience ID is
-- the one numeric field CustomerID. The history tables get one column per audience ID field, after the
-- system columns; any further column is filled from the session variable of the same name.

-- Profile (prodUserDataSource): read by CustomerID when a session starts.
CREATE TABLE IF NOT EXISTS UACI_CustomerProfile (
  CustomerID   BIGINT         NOT NULL,
  FirstName    VARCHAR(64)    NULL,
  LastName     VARCHAR(64)    NULL,
  Tier         VARCHAR(16)    NULL,
  Age          INT            NULL,
  Balance      DECIMAL(12,2)  NULL,
  MemberSince  DATETIME       NULL,
  PRIMARY KEY (CustomerID)
);

INSERT IGNORE INTO UACI_CustomerProfile (CustomerID, FirstName, LastName, Tier, Age, Balance, MemberSince) VALUES
  (1, 'Ann',   'Archer', 'Gold',   41, 12500.00, '2015-03-01'),
  (2, 'Bob',   'Baker',  'Silver', 29,  2300.50, '2019-07-15'),
  (3, 'Carla', 'Cruz',   'Bronze', 35,   150.00, '2023-01-20'),
  (4, 'Dan',   'Dunn',   'Gold',   58, 48000.00, '2009-11-02');

-- Default offers (prodUserDataSource; profile|enableDefaultOfferLookup): offers added for every visitor of an
-- audience level, in Zone (NULL: every zone) and cell CellCode; OverrideTypeID 1 adds the offer.
CREATE TABLE IF NOT EXISTS UACI_DefaultOffers (
  AudienceLevel   VARCHAR(64)  NOT NULL,
  OfferCode1      VARCHAR(64)  NOT NULL,
  Score           DOUBLE       NULL,
  OverrideTypeID  INT          NULL,
  Predicate       TEXT         NULL,
  FinalScore      DOUBLE       NULL,
  CellCode        VARCHAR(64)  NULL,
  Zone            VARCHAR(64)  NULL,
  EnableStateID   INT          NULL,
  LikelihoodScore DOUBLE       NULL,
  AdjExploreScore DOUBLE       NULL
);

-- Contact history staging (services|contactHist), ContactID from UACI_IDsByType type 1.
CREATE TABLE IF NOT EXISTS UACI_CHStaging (
  ContactID          BIGINT       NOT NULL,
  TreatmentCode      VARCHAR(512) NULL,
  CampaignID         BIGINT       NULL,
  OfferID            BIGINT       NULL,
  CellID             BIGINT       NULL,
  ContactDate        DATETIME(3)  NULL,
  ExpirationDateTime DATETIME(3)  NULL,
  EffectiveDateTime  DATETIME(3)  NULL,
  ContactType        INT          NULL,
  ContactStatusCode  VARCHAR(64)  NULL,
  Mark               INT          NULL,
  RTSelectionMethod  INT          NULL,
  CustomerID         BIGINT       NULL,
  PRIMARY KEY (ContactID)
);

-- Offer attributes of each logged contact.
CREATE TABLE IF NOT EXISTS UACI_CHOfferAttrib (
  ContactID     BIGINT        NOT NULL,
  AttributeID   BIGINT        NOT NULL,
  NumberValue   DOUBLE        NULL,
  DateTimeValue DATETIME(3)   NULL,
  StringValue   VARCHAR(1024) NULL,
  KEY UACI_CHOfferAttrib_Contact (ContactID)
);

-- Response history staging (services|responseHist), SeqNum from UACI_IDsByType type 2.
CREATE TABLE IF NOT EXISTS UACI_RHStaging (
  SeqNum            BIGINT       NOT NULL,
  TreatmentCode     VARCHAR(512) NULL,
  ResponseDate      DATETIME(3)  NULL,
  ResponseType      INT          NULL,
  ResponseTypeCode  VARCHAR(64)  NULL,
  Mark              INT          NULL,
  RTSelectionMethod INT          NULL,
  CustomerID        BIGINT       NULL,
  PRIMARY KEY (SeqNum)
);

-- Event activity per visitor (services|eventPattern|enableUserEventLog).
CREATE TABLE IF NOT EXISTS UACI_UserEventActivity (
  SeqNum       BIGINT       NOT NULL AUTO_INCREMENT,
  ICID         BIGINT       NULL,
  ICName       VARCHAR(256) NULL,
  CategoryID   BIGINT       NULL,
  CategoryName VARCHAR(256) NULL,
  EventID      BIGINT       NULL,
  EventName    VARCHAR(256) NULL,
  DateID       BIGINT       NULL,
  TimeID       BIGINT       NULL,
  Occurrences  BIGINT       NULL,
  CustomerID   BIGINT       NULL,
  PRIMARY KEY (SeqNum)
);

-- Event pattern states per visitor (the PatternStateCache loader/writer); UpdateTime is the local time as the digits yyyyMMddHHmmssSSS.
CREATE TABLE IF NOT EXISTS UACI_EventPatternState (
  UpdateTime BIGINT   NOT NULL,
  State      LONGBLOB NULL,
  CustomerID BIGINT   NOT NULL,
  KEY UACI_EventPatternState_Aud (CustomerID, UpdateTime)
);
