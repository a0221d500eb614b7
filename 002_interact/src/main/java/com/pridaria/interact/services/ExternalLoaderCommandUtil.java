package com.pridaria.interact.services;

import com.unica.campaign.core.datamodel.metadata.Column;
import com.pridaria.interact.logging.InteractLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Generic utility class used to generate Loader Command and Control file
 * according to Loader Command and Control file templates;
 * Note: this class only handles placeholder substitution for the
 * attributes: <DATABASE> <USER> <PASSWORD> <TABLE> <TABLENAME> <DATAFILE> <CONTROLFILE> <NUMFIELDS>
 * For templating of the control file the following tokens are supported:
 * <FIELDNAME> Field name in data file
 * <FIELDTYPE> Field type, eg CHAR(10)
 * <NATIVETYPE> Native (DB) type, eg CHAR
 * <FIELDLENGTH> Field length
 * <FIELDNUMBER> Lines up with the field position in the data file
 * <DBCOLUMNNUMBER> Lines up with the column position in the DB table
 * <NUMFIELDS> Number of fields in the EM
 * Conditional statements may be added around any of the above tokens, as follows:
 * <!...> Do not print the text if this IS the last DBColumn or field.
 * Can be used to avoid EOL characters or ',' characters on the last row.
 * <~...> Do not print the text IF this is NOT the last DBColumn or field.
 * Can be used to print the EOL on the last row or for other 'tail' text.
 * <... > OTHERWISE: handled the same as <!...>.
 * Used for the next-to-last-row ',' or EOL character, if any, or for
 * additional text that is not DB-specific.
 */
public final class ExternalLoaderCommandUtil {
	// The following are keywords used in the Loader Command and Control file, replacing with new values
	private static final String LOADER_TOKEN_DB = "<DATABASE>";
	private static final String LOADER_TOKEN_USER = "<USER>";
	private static final String LOADER_TOKEN_PASSWORD = "<PASSWORD>";
	private static final String LOADER_TOKEN_TABLE = "<TABLE>";
	private static final String LOADER_TOKEN_TABLENAME = "<TABLENAME>";
	private static final String LOADER_TOKEN_DATAFILE = "<DATAFILE>";
	private static final String LOADER_TOKEN_CTLFILE = "<CONTROLFILE>";
	private static final String LOADER_TOKEN_FIELDNAME = "<FIELDNAME>";
	private static final String LOADER_TOKEN_FIELDTYPE = "<FIELDTYPE>";
	private static final String LOADER_TOKEN_NATIVETYPE = "<NATIVETYPE>";
	private static final String LOADER_TOKEN_FIELDLENGTH = "<FIELDLENGTH>";
	private static final String LOADER_TOKEN_FIELDNUMBER = "<FIELDNUMBER>";
	private static final String LOADER_TOKEN_NUMFIELDS = "<NUMFIELDS>";
	private static final String LOADER_TOKEN_DBCOLUMNNUMBER = "<DBCOLUMNNUMBER>";
	private static final char LOADER_TOKEN_LT = '<';
	private static final char LOADER_TOKEN_GT = '>';
	private static final char LOADER_TOKEN_NOT = '!';
	private static final char LOADER_TOKEN_LAST = '~';

	protected static InteractLogger logger = InteractLogger
			.getLogger(ExternalLoaderCommandUtil.class);

	/**
	 * Build the loaderCommand and the control file
	 * @param loaderCommand Loader Command template
	 * @param databaseName The name of database related to the EM
	 * @param userName The user name for connecting to database
	 * @param password password to connect to database
	 * @param tableName The name of the table to load the data file
	 * @param numberOfFields The number of fields in the EM data file
	 * @param dataFileName The name of data file to load
	 * @param controlFileName The name of the Loader Control file
	 * @param controlFileRuntimeName run-time name of control file (complete path).
	 * May be same as controlFileName.
	 * @param controlTemplateFile Template of the Loader Control file to substitute and build
	 * @param columns Data fields in EM
	 * @param dbType database type, e.g. ORACLE or SQLServer
	 * @return the loader command
	 */
	public static String buildLoaderCommandAndControlFile(
			final String loaderCommand,
			final String databaseName,
			final String userName,
			final String password,
			final String tableName,
			final int numberOfFields,
			final String dataFileName,
			final String controlFileName,
			final String controlFileRuntimeName,
			final String controlTemplateFile,
			final Set<Column> columns,
			final String dbType)
		throws IOException
	{
		// The control file is written before the command is built. A template or write failure
		// throws IOException, and no command is returned.
		buildControlFile(controlTemplateFile, controlFileName,
				databaseName, userName, password, tableName, numberOfFields, dataFileName,
				columns, dbType);

		return buildLoaderCommand(loaderCommand, databaseName,
				userName, password, tableName, numberOfFields, dataFileName,
				controlFileRuntimeName);
	}
	
	/**
	 * Build the loaderCommand and return it in a String
	 *
	 * @param loaderCommand Loader Command template
	 * @param databaseName The name of database related to the EM
	 * @param userName The user name for connecting to database
	 * @param password password to connect to database
	 * @param tableName The name of the table to load the data file
	 * @param numberOfFields The number of fields in the EM data file
	 * @param dataFileName The name of data file to load
	 * @param controlFileName The name of the Loader Control file
	 * @return the loader command
	 */
	public static String buildLoaderCommand(final String loaderCommand,
			final String databaseName,
			final String userName,
			final String password,
			final String tableName,
			final int numberOfFields,
			final String dataFileName,
			final String controlFileName) {
		// <TABLE> is replaced before <TABLENAME>. The two tokens are distinct strings, so neither
		// replacement consumes the other.
		String command = loaderCommand.replace(LOADER_TOKEN_DB, databaseName)
				.replace(LOADER_TOKEN_USER, userName)
				.replace(LOADER_TOKEN_PASSWORD, password)
				.replace(LOADER_TOKEN_TABLE, tableName)
				.replace(LOADER_TOKEN_TABLENAME, tableName)
				.replace(LOADER_TOKEN_DATAFILE, dataFileName)
				.replace(LOADER_TOKEN_CTLFILE, controlFileName)
				.replace(LOADER_TOKEN_NUMFIELDS, String.valueOf(numberOfFields));
		// The trace line uses the variant without the password, so the resolved secret never
		// reaches the log.
		if (logger.isTraceEnabled()) {
			// Don't show the password in plain text in log due to security reasons
			logger.trace("Replacing template line " + loaderCommand
					+ " with " + buildLoaderCommandForLogging(loaderCommand, databaseName, userName,
							tableName, numberOfFields, dataFileName, controlFileName));
		}
		return command;
	}

    /**
     * Build the loaderCommand, but do not set the password.
     * This can be used for logging.
     *
     * @param loaderCommand Loader Command template
     * @param databaseName The name of database related to the EM
     * @param userName The user name for connecting to database
     * @param tableName The name of the table to load the data file
     * @param numberOfFields The number of fields in the EM data file
     * @param dataFileName The name of data file to load
     * @param controlFileName The name of the Loader Control file
     * @return the loader command
     */
    public static String buildLoaderCommandForLogging(final String loaderCommand,
            final String databaseName,
            final String userName,
            final String tableName,
            final int numberOfFields,
            final String dataFileName,
            final String controlFileName) {
        // Same chain as buildLoaderCommand but with no <PASSWORD> step, so that token stays
        // literal in the result.
        String command = loaderCommand.replace(LOADER_TOKEN_DB, databaseName)
                .replace(LOADER_TOKEN_USER, userName)
                .replace(LOADER_TOKEN_TABLE, tableName)
                .replace(LOADER_TOKEN_TABLENAME, tableName)
                .replace(LOADER_TOKEN_DATAFILE, dataFileName)
                .replace(LOADER_TOKEN_CTLFILE, controlFileName)
                .replace(LOADER_TOKEN_NUMFIELDS, String.valueOf(numberOfFields));
        return command;
    }

	/**
	 * Build the control file
	 * @param controlTemplateFile Template of the Loader Control file to substitute and build
	 * @param targetControlFile The name of output the Loader Control file
	 * @param databaseName The name of database related to the EM
	 * @param userName The user name for connecting to database
	 * @param password password to connect to database
	 * @param tableName The name of the table to load the data file
	 * @param numberOfFields The number of fields in the EM data file
	 * @param dataFileName The name of data file to load
	 * @param columns Data fields in EM
	 * @param dbType database type, e.g. ORACLE or SQLServer
	 */
	public static void buildControlFile(final String controlTemplateFile,
			final String targetControlFile,
			final String databaseName,
			final String userName,
			final String password,
			final String tableName,
			final int numberOfFields,
			final String dataFileName,
			final Set<Column> columns,
			final String dbType)
		throws IOException
	{
		// Oracle control files are always written as UTF-8. Every other database uses the JVM
		// default charset.
		boolean isOracle = dbType.equals("ORACLE");
		String encoding = isOracle ?
			"UTF-8" : Charset.defaultCharset().name();

		DataFile controlFile = new DataFile(new File(targetControlFile), false);

		if (logger.isDebugEnabled()) {
			logger.debug(String.format(
				"Writing control file <%s> for <%s> database in character set <%s>",
				targetControlFile, dbType, encoding
				));
		}

		// The template is read with the platform default charset, whatever encoding is chosen for
		// the output.
		BufferedReader reader = new BufferedReader(new FileReader(controlTemplateFile));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (logger.isTraceEnabled()) {
					logger.trace("buildControlFile:readLine=" + line);
				}
				List<String> outLines = buildControlFileEntry(line, databaseName, userName, password,
						tableName, numberOfFields, dataFileName, targetControlFile, columns, dbType);
				for (String outStr : outLines) {
					// Each generated line gets the platform line separator, so output endings
					// follow the host OS and not the template.
					controlFile.addRow(outStr + FileSystemUtil.DEFAULT_LINE_SEPARATOR, encoding);
				}
			}
		} finally {
			// The reader is closed before the channel. If close throws here, closeChannel is not
			// reached.
			reader.close();
			controlFile.closeChannel();
		}
	}
	
	/**
	 * build entry in control file
	 * @return the lines to write into the control file for the given template line
	 */
	private static List<String> buildControlFileEntry(String templateFileLine,
			final String databaseName,
			final String userName,
			final String password,
			final String tableName,
			final int numberOfFields,
			final String dataFileName,
			final String controlFileName,
			final Set<Column> columns,
			final String dbType) {
		List<String> outLines = new LinkedList<String>();
		// Global tokens are replaced before field tokens. A database, user, password or table
		// value that contains a field token text will therefore also be expanded per column.
		String controlFileLine = buildLoaderCommand(templateFileLine,
				databaseName, userName, password, tableName, numberOfFields, dataFileName, controlFileName);
		List<Column> columnList = new ArrayList<Column>(columns);
		//If SQLServer, the fields must be in the COLUMN ORDINAL order
		//instead of random order from the HashSet.  Sort by the column
		//ordinal position.
		if(dbType.equals("SQLServer")){
			// Subtraction is used as the comparator. It assumes ordinal positions are small
			// non-negative ints whose difference cannot overflow. For any other dbType, the order
			// is whatever the Set's iterator gives.
			Collections.sort(columnList, new Comparator<Column>(){
				@Override
				public int compare(Column o1, Column o2) {
					//Sort ascending by ordinal position
					return o1.getOrdinalPosition()-o2.getOrdinalPosition();
				}});
		}
		if (logger.isTraceEnabled()) {
				List<String> colNames = new ArrayList<String>(columnList.size());
				for (Column col : columnList) {
					colNames.add(col.getName());
				}
				logger.trace("Writing fields: " + colNames + " with template " + templateFileLine);
		}
		// A line with none of the per-field tokens is written once, unchanged. Conditional markers
		// are not stripped from it.
		if (controlFileLine.indexOf(LOADER_TOKEN_FIELDNAME) == -1
				&& controlFileLine.indexOf(LOADER_TOKEN_FIELDTYPE) == -1
				&& controlFileLine.indexOf(LOADER_TOKEN_NATIVETYPE) == -1
				&& controlFileLine.indexOf(LOADER_TOKEN_FIELDLENGTH) == -1
				&& controlFileLine.indexOf(LOADER_TOKEN_FIELDNUMBER) == -1
				&& controlFileLine.indexOf(LOADER_TOKEN_DBCOLUMNNUMBER) == -1){
			// not EM field list in this line
			outLines.add(controlFileLine);
		}else{
			// replace field specific info to generate data field mapping
			int columnIndex = 0;
			for (Column column : columnList) {
				String tokenLine = controlFileLine;
				if (logger.isTraceEnabled()) {
					logger.trace(
							"Replacing template line " + templateFileLine + " for column " + column.getName());
				}
				columnIndex++;
				tokenLine = tokenLine.replace(LOADER_TOKEN_FIELDNAME, column.getName());
				// FIELDTYPE is always reported as CHAR of the column size, for example size 10
				// gives "CHAR(10)", whatever the native type is.
				tokenLine = tokenLine.replace(LOADER_TOKEN_FIELDTYPE, "CHAR("+column.getSize()+")");
				// FIELDNUMBER is the 1-based position in the output order. DBCOLUMNNUMBER is the
				// table's ordinal, and the two differ when the order is not by ordinal.
				tokenLine = tokenLine.replace(LOADER_TOKEN_FIELDNUMBER, String.valueOf(columnIndex));
				tokenLine = tokenLine.replace(LOADER_TOKEN_NATIVETYPE, column.getDataTypeName());
				tokenLine = tokenLine.replace(LOADER_TOKEN_FIELDLENGTH, String.valueOf(column.getSize()));
				tokenLine = tokenLine.replace(LOADER_TOKEN_DBCOLUMNNUMBER, String.valueOf(column.getOrdinalPosition()));
				
				//Remove conditional tokens
				int index;
				// Each pass removes or consumes the '<' at index, so the loop ends. Tokens are
				// substituted first, so a real token left here, such as an unknown <X>, is treated
				// as a conditional section too.
				while ((index = tokenLine.indexOf(LOADER_TOKEN_LT)) != -1) {
					// The length check keeps a trailing '<' from reading past the end. Only the
					// '!' is removed and the '<' stays, so the next pass sees a plain "<...>"
					// section.
					if (tokenLine.length() > index + 1 && tokenLine.charAt(index + 1) == LOADER_TOKEN_NOT) {
						// This is a <! token - remove the '!' so it is handled as a plain token
						tokenLine = removeCharAt(tokenLine, ++index, 1);
					} else {
						// see if this is terminated
						int tokenEnd = tokenLine.indexOf(LOADER_TOKEN_GT, index);
						// With no closing '>', the loop stops. This leaves this '<' and any later
						// ones unprocessed for this column.
						if (tokenEnd != -1) {
							// index + 1 always exists here because tokenEnd is after index.
							if (tokenLine.charAt(index + 1) == LOADER_TOKEN_LAST) {
								// columnIndex is already incremented, so it equals the list size
								// only on the final column. With one column, every line is the
								// last one.
								if (columnIndex == columnList.size()) {
									// The tilde token is active on the last element - remove this token 
									tokenLine = removeCharAt(tokenLine, tokenEnd, 1);
									tokenLine = removeCharAt(tokenLine, index, 2);
								} else {
									// Here we have a <~ token on other than the last element - remove the whole token
									tokenLine = removeCharAt(tokenLine, index, tokenEnd - index + 1);
								}
							} else {
								// A plain section is dropped on the last column. For example "<,>"
								// gives "a," "b," "c" for three columns.
								if (columnIndex == columnList.size()) {
									// Here we have something other than a ~ token on the last DBColumn - remove the whole token
									tokenLine = removeCharAt(tokenLine, index, tokenEnd - index + 1);
								} else {
									// We have a plain <> token found on other than the last DBColumn - remove both enclosing tokens
									tokenLine = removeCharAt(tokenLine, tokenEnd,1);
									tokenLine = removeCharAt(tokenLine, index, 1);
								}
							}
						} else {
							// unterminated token - leave the rest of the line as it is
							break;
						}
					}
				}
				outLines.add(tokenLine);
			}
		}
		return outLines;
	}
	
	/**
	 * pos and the count must lie within the string, otherwise substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String removeCharAt(String str, int pos, int numberOfCharsToRemove) {
		return str.substring(0, pos) + str.substring(pos + numberOfCharsToRemove);
	}
}
