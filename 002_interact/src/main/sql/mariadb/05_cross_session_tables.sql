-- Cross-session response matching (services|crossSessionResponse, general|contactAndResponseHistoryDataSource),
-- written from the SQL of dao/jdbc/XSessionResponseDataDAOJdbcImpl and XSessResponseConsumerDBManager.

-- Responses to offers not contacted in the responding session (profile|Audience Levels|Customer|
-- crossSessionResponseTable). TrackingCodeType 1 treatment code, 2 offer code; Mark NULL new, 0 retry,
-- 1 processing, 2 matched (then deleted), -1 failed.
CREATE TABLE IF NOT EXISTS UACI_XSessResponse (
  SeqNumber        BIGINT       NOT NULL AUTO_INCREMENT,
  TrackingCode     VARCHAR(512) NULL,
  TrackingCodeType INT          NULL,
  OfferID          BIGINT       NULL,
  ResponseDate     DATETIME(3)  NULL,
  ResponseType     INT          NULL,
  ResponseTypeCode VARCHAR(64)  NULL,
  ICID             BIGINT       NULL,
  Mark             INT          NULL,
  CustomerID       BIGINT       NULL,
  PRIMARY KEY (SeqNumber)
);

-- The design-time product's history of Customer, which the sample deployment maps (DepCHRHTables) and the
-- matching reads: treatments, contacts per cell and package, contacts per treatment instance. That product's
-- history load fills them from UACI_CHStaging; here it is done by hand (README).
CREATE TABLE IF NOT EXISTS DT_Treatment (
  TreatmentInstID BIGINT       NOT NULL,
  TreatmentCode   VARCHAR(512) NULL,
  OfferID         BIGINT       NULL,
  CellID          BIGINT       NULL,
  PackageID       BIGINT       NULL,
  PRIMARY KEY (TreatmentInstID)
);

CREATE TABLE IF NOT EXISTS DT_ContactHist (
  CustomerID      BIGINT      NOT NULL,
  CellID          BIGINT      NOT NULL,
  PackageID       BIGINT      NOT NULL,
  ContactDateTime DATETIME(3) NULL,
  PRIMARY KEY (CustomerID, CellID, PackageID)
);

CREATE TABLE IF NOT EXISTS DT_DtlContactHist (
  CustomerID        BIGINT      NOT NULL,
  TreatmentInstID   BIGINT      NOT NULL,
  ContactDateTime   DATETIME(3) NULL,
  RTSelectionMethod INT         NULL,
  PRIMARY KEY (CustomerID, TreatmentInstID)
);
