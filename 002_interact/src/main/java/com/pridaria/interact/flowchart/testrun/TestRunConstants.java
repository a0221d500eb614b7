/*
 * Holds the fixed names a test run uses: table name prefixes, column names for the cell count and
 * error results, and the keys and status values of its responses. The two column lists fix the
 * column order, and the matching maps give each column's java.sql.Types code. Static blocks fill
 * both maps when the class is first loaded.
 */
package com.pridaria.interact.flowchart.testrun;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TestRunConstants {

	public static final String TEST_RUN_SEGMENTATION_PREFIX = "TestSeg_";

	public static final String TEST_RUN_ATTRIBUTE_PREFIX = "TestAttr_";

	public static final String TEST_RUN_CELLCOUNT_PREFIX = "TestCount_";

	public static final String TEST_RUN_ERROR_PREFIX = "TestError_";

	public static final String SEGMENTID_COLUMN_NAME = "Assigned_SegmentID";

	public static final String SEGMENTNAME_COLUMN_NAME = "Assigned_SegmentName";

	public static final String PROCESSID_COLUMN_NAME = "ProcessID";

	public static final String CELLID_COLUMN_NAME = "CellID";

	public static final String CELLNAME_COLUMN_NAME = "CellName";

	public static final String CELLCODE_COLUMN_NAME = "CellCode";

	public static final String CELLCOUNT_COLUMN_NAME = "CellCount";

	public static final String ERRORCODE_COLUMN_NAME = "ErrorCode";

	public static final String ERRORMESSAGE_COLUMN_NAME = "ErrorMessage";

	public static final String SEQID_COLUMN_NAME = "SeqID";
	public static final String RESPONSE = "response";

	public static final String RESPONSE_ERROR_CODE = "code";

	public static final String RESPONSE_ERROR_MESSAGE = "message";

	public static final String RESPONSE_LOG_MESSAGE = "logMessage";

	public static final String RESPONSE_STATUS = "status";

	public static final String RESPONSE_TEST_RUN_ID = "testRunID";

	public static final String RESPONSE_STATE = "state";

	public static final String RESPONSE_FINISHED_ROWS = "finishedRows";

	public static final String RESPONSE_RUN_RESULT = "runResult";

	public static final String RESPONSE_STATUS_SUCCESS = "success";

	public static final String RESPONSE_STATUS_ERROR = "error";

	/**
	 * Each array's order is the column order that the public lists below expose; the type maps are
	 * HashMaps and keep no order, so code that needs the column sequence must go through the
	 * lists.
	 */
	private static final String[] _TEST_RUN_CELLCOUNT_COLUMNS = { PROCESSID_COLUMN_NAME, CELLID_COLUMN_NAME, CELLCOUNT_COLUMN_NAME, CELLNAME_COLUMN_NAME, CELLCODE_COLUMN_NAME };
	private static final String[] _TEST_RUN_ERROR_COLUMNS = { PROCESSID_COLUMN_NAME, ERRORCODE_COLUMN_NAME, ERRORMESSAGE_COLUMN_NAME, SEQID_COLUMN_NAME };

	/**
	 * These are unmodifiable views backed by the private arrays, so callers cannot add, remove or
	 * set entries through them.
	 */
	public final static List<String> TEST_RUN_CELLCOUNT_COLUMNS = Collections.unmodifiableList(Arrays.asList(_TEST_RUN_CELLCOUNT_COLUMNS));

	public final static List<String> TEST_RUN_ERROR_COLUMNS = Collections.unmodifiableList(Arrays.asList(_TEST_RUN_ERROR_COLUMNS));

	/**
	 * The keys match TEST_RUN_CELLCOUNT_COLUMNS one for one: ProcessID, CellID and CellCount map
	 * to INTEGER, and the name and code columns map to CHAR.
	 */
	public static final Map<String, Integer> TEST_RUN_CELLCOUNT_COLUMN_TYPES = new HashMap<String, Integer>();

	static {
		TEST_RUN_CELLCOUNT_COLUMN_TYPES.put(PROCESSID_COLUMN_NAME, java.sql.Types.INTEGER);
		TEST_RUN_CELLCOUNT_COLUMN_TYPES.put(CELLID_COLUMN_NAME, java.sql.Types.INTEGER);
		TEST_RUN_CELLCOUNT_COLUMN_TYPES.put(CELLNAME_COLUMN_NAME, java.sql.Types.CHAR);
		TEST_RUN_CELLCOUNT_COLUMN_TYPES.put(CELLCODE_COLUMN_NAME, java.sql.Types.CHAR);
		TEST_RUN_CELLCOUNT_COLUMN_TYPES.put(CELLCOUNT_COLUMN_NAME, java.sql.Types.INTEGER);
	}

	/**
	 * The keys match TEST_RUN_ERROR_COLUMNS one for one: ProcessID and SeqID map to INTEGER, and
	 * the error code and message map to CHAR.
	 */
	public static final Map<String, Integer> TEST_RUN_ERROR_COLUMN_TYPES = new HashMap<String, Integer>();

	static {
		TEST_RUN_ERROR_COLUMN_TYPES.put(PROCESSID_COLUMN_NAME, java.sql.Types.INTEGER);
		TEST_RUN_ERROR_COLUMN_TYPES.put(ERRORCODE_COLUMN_NAME, java.sql.Types.CHAR);
		TEST_RUN_ERROR_COLUMN_TYPES.put(ERRORMESSAGE_COLUMN_NAME, java.sql.Types.CHAR);
		TEST_RUN_ERROR_COLUMN_TYPES.put(SEQID_COLUMN_NAME, java.sql.Types.INTEGER);
	}

	public static final String ERROR_PARSE_REQUEST = "TESTRUN_ERROR_001";
	/**
	 * This locale is built from the language code alone, with no country.
	 */
	public static final Locale DefaultLogMessageLocale = new Locale("en");

}
