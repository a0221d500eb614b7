-- Offer simulator design tables (simulator|scenarioDataSource), written from the SQL of
-- simulator/restservice/CoverageAnalysisSimulator. It creates its result tables (UACI_SimResults_<scenario>) itself.

CREATE TABLE IF NOT EXISTS UACI_IntChannel (
  ICID  BIGINT       NOT NULL,
  Name  VARCHAR(256) NOT NULL,
  PRIMARY KEY (ICID)
);

-- ScenarioType 3: coverage run. Details (JSON): audienceLevel, zoneID [ids], optional audienceID conditions,
-- profile fields and parameters. A blank ResultTable means UACI_SimResults_<ScenarioID>.
CREATE TABLE IF NOT EXISTS UACI_SimulationScenario (
  ScenarioID   BIGINT       NOT NULL,
  ICID         BIGINT       NOT NULL,
  ScenarioType INT          NOT NULL,
  Details      TEXT         NULL,
  ResultTable  VARCHAR(128) NULL,
  PRIMARY KEY (ScenarioID)
);

-- One row per requested run; a run is pending while StartTime is NULL (Status NULL or 6).
CREATE TABLE IF NOT EXISTS UACI_SimulationHistory (
  RunID             BIGINT      NOT NULL,
  ScenarioID        BIGINT      NOT NULL,
  StartTime         DATETIME(3) NULL,
  EndTime           DATETIME(3) NULL,
  Status            INT         NULL,
  AudienceProcessed INT         NULL,
  Summary           TEXT        NULL,
  RunBy             BIGINT      NULL,
  Parameters        TEXT        NULL,
  PRIMARY KEY (RunID)
);

-- The sample channel (SampleDeploymentSender) with one pending coverage run over zones Home (1) and Checkout (2).
INSERT IGNORE INTO UACI_IntChannel (ICID, Name) VALUES (1, 'SampleWebSite');
INSERT IGNORE INTO UACI_SimulationScenario (ScenarioID, ICID, ScenarioType, Details, ResultTable) VALUES
  (1, 1, 3, '{"audienceLevel":"Customer","zoneID":[1,2]}', NULL);
INSERT IGNORE INTO UACI_SimulationHistory (RunID, ScenarioID) VALUES (1, 1);
