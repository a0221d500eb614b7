delete from UACI_ETLPatternStateItem;
delete from UACI_ETLPatternState;
delete from UACI_ETLPatternEventInfo;
