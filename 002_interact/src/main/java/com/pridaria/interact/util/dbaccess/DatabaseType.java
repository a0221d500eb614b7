/*
 * Maps four database products to SQL type names for a fixed set of abstract column types, and
 * converts a column type string written for one product into the matching string for another. Each
 * constant fills columnTypeToDBString in its override, then the constructor copies that map into
 * columnTypesStr in ColumnType declaration order, so one index means the same abstract type in
 * every constant. The static block indexes constants by name for getDatabaseType, and
 * convertColumnType translates through that shared index.
 */
package com.pridaria.interact.util.dbaccess;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public enum DatabaseType {
	DB2("DB2") {
		@Override
		void setColumnTypeToDBString() {
			this.columnTypeToDBString.put(ColumnType.INT, "INT");
			this.columnTypeToDBString.put(ColumnType.BIGINT, "BIGINT");
			this.columnTypeToDBString.put(ColumnType.FLOAT, "FLOAT");
			this.columnTypeToDBString.put(ColumnType.CHAR, "CHAR");
			this.columnTypeToDBString.put(ColumnType.VARCHAR, "VARCHAR");
			this.columnTypeToDBString.put(ColumnType.NCHAR, "CHAR");
			this.columnTypeToDBString.put(ColumnType.NVARCHAR, "VARCHAR");
			this.columnTypeToDBString.put(ColumnType.TIMESTAMP, "TIMESTAMP");
			this.columnTypeToDBString.put(ColumnType.CLOB, "CLOB");
			this.columnTypeToDBString.put(ColumnType.BLOB, "BLOB");
		}
	},
	/**
	 * Integers map to NUMBER with fixed digits, so as a source "NUMBER(10)" reads as INT and
	 * "NUMBER(19)" as BIGINT, while any other NUMBER size matches no entry.
	 */
	Oracle("ORACLE") {
		@Override
		void setColumnTypeToDBString() {
			this.columnTypeToDBString.put(ColumnType.INT, "NUMBER(10)");
			this.columnTypeToDBString.put(ColumnType.BIGINT, "NUMBER(19)");
			this.columnTypeToDBString.put(ColumnType.FLOAT, "FLOAT");
			this.columnTypeToDBString.put(ColumnType.CHAR, "CHAR");
			this.columnTypeToDBString.put(ColumnType.VARCHAR, "VARCHAR2");
			this.columnTypeToDBString.put(ColumnType.NCHAR, "CHAR");
			this.columnTypeToDBString.put(ColumnType.NVARCHAR, "VARCHAR2");
			this.columnTypeToDBString.put(ColumnType.TIMESTAMP, "TIMESTAMP");
			this.columnTypeToDBString.put(ColumnType.CLOB, "CLOB");
			this.columnTypeToDBString.put(ColumnType.BLOB, "BLOB");
		}
	},
	SQLServer("SQLServer") {
		@Override
		void setColumnTypeToDBString() {
			this.columnTypeToDBString.put(ColumnType.INT, "INT");
			this.columnTypeToDBString.put(ColumnType.BIGINT, "BIGINT");
			this.columnTypeToDBString.put(ColumnType.FLOAT, "FLOAT");
			this.columnTypeToDBString.put(ColumnType.CHAR, "CHAR");
			this.columnTypeToDBString.put(ColumnType.VARCHAR, "VARCHAR");
			this.columnTypeToDBString.put(ColumnType.NCHAR, "NCHAR");
			this.columnTypeToDBString.put(ColumnType.NVARCHAR, "NVARCHAR");
			this.columnTypeToDBString.put(ColumnType.TIMESTAMP, "DATETIME");
			this.columnTypeToDBString.put(ColumnType.CLOB, "TEXT");
			this.columnTypeToDBString.put(ColumnType.BLOB, "IMAGE");
		}
	},
	MYSQL("MYSQL") {
		@Override
		void setColumnTypeToDBString() {
			this.columnTypeToDBString.put(ColumnType.INT, "INT");
			this.columnTypeToDBString.put(ColumnType.BIGINT, "BIGINT");
			this.columnTypeToDBString.put(ColumnType.FLOAT, "FLOAT");
			this.columnTypeToDBString.put(ColumnType.CHAR, "CHAR");
			this.columnTypeToDBString.put(ColumnType.VARCHAR, "VARCHAR");
			this.columnTypeToDBString.put(ColumnType.NCHAR, "CHAR");
			this.columnTypeToDBString.put(ColumnType.NVARCHAR, "VARCHAR");
			this.columnTypeToDBString.put(ColumnType.TIMESTAMP, "TIMESTAMP");
			this.columnTypeToDBString.put(ColumnType.CLOB, "TEXT");
			this.columnTypeToDBString.put(ColumnType.BLOB, "BLOB");
		}
	};

    /**
     * Declaration order fixes the slot each kind takes in every columnTypesStr array, and each
     * override must map every kind listed here.
     */
    private enum ColumnType {
    	INT(false),
    	BIGINT(false),
    	FLOAT(false),
    	CHAR(true),
    	VARCHAR(true),
    	NCHAR(true),
    	NVARCHAR(true),
    	TIMESTAMP(false),
    	CLOB(false),
    	BLOB(false);
    	;
    	
    	/**
    	 * True only for the four character kinds, whose parsed length convertColumnType appends to
    	 * the output name.
    	 */
    	private boolean transferPrecision;
    	
    	ColumnType(boolean transferPrecision) {
    		this.transferPrecision = transferPrecision;
    	}
    }

    protected final String sqlTypeStr;
    protected final String[] columnTypesStr;
    /**
     * Keyed by the constructor strings with a case-insensitive comparator, so "oracle" and
     * "ORACLE" both find Oracle.
     */
    protected static final Map<String, DatabaseType> stringToEnum 
    	= new TreeMap<String, DatabaseType>(String.CASE_INSENSITIVE_ORDER);
    
    protected Map<ColumnType, String> columnTypeToDBString = new HashMap<ColumnType, String>();

    static {
    	/**
    	 * Put all the types to the hash map
    	 */
        for (DatabaseType type : DatabaseType.values()) {
            stringToEnum.put(type.sqlTypeStr, type);
        }
    }
    
	DatabaseType(String type) {
	    this.sqlTypeStr = type;
	    // Runs before the loop below because that loop reads the map this override fills.
	    setColumnTypeToDBString();
	    int numColumnTypes = ColumnType.values().length;
	    this.columnTypesStr = new String[numColumnTypes];
	    int index = 0;
	    for (ColumnType columnType: ColumnType.values()) {
	       this.columnTypesStr[index] = getColumnTypeString(columnType);
	       index++;
	    }
	}

    abstract void setColumnTypeToDBString();
    
    private String getColumnTypeString(ColumnType columnType) {
        String columnTypeStr = columnTypeToDBString.get(columnType);
        
        // A missing mapping throws while a constant is being built, which fails initialization of
        // the whole enum.
        if (columnTypeStr == null)
        	throw new RuntimeException("Can't convert " + columnType + " to string in " + sqlTypeStr);
        
        return columnTypeStr;
    }

	/**
	 * This is static public method that should be used to get the database 
	 * type enumeration.
	 * @param type DatabaseType
	 */
	public static DatabaseType getDatabaseType(String type) {

		// Checked first because the case-insensitive TreeMap comparator would throw on a null key;
		// an unknown name returns null.
		if (type == null)
			return null;
		
		return stringToEnum.get(type);
	}
	
	public String convertColumnType(DatabaseType dest, String inputColumnTypeStr) {
		inputColumnTypeStr = inputColumnTypeStr.toUpperCase();
		for (int i = 0; i < this.columnTypesStr.length; i++) {
			ColumnType columnType = ColumnType.values()[i];
			String srcColumnType = this.columnTypesStr[i];
			// First match in ColumnType order wins: SQLServer.convertColumnType(Oracle,
			// "nvarchar(50)") skips CHAR and NCHAR, matches NVARCHAR at index 6, takes Oracle's
			// "VARCHAR2" and appends "(50)".
			if (inputColumnTypeStr.startsWith(srcColumnType)) {
				String returnColumnTypeStr = dest.columnTypesStr[i];
				
				if (columnType.transferPrecision) {
					int precision = getPrecision(inputColumnTypeStr);
					
					returnColumnTypeStr += "(" + precision + ")"; 
				}
				
				return returnColumnTypeStr;
			}
		}
		
		// Reached when no source name is a prefix of the input.
		return null;
	}
	
	protected static final Pattern PRECISION_CAPTURE_PATTERN = Pattern.compile(".*?(\\d+)");
	/**
	 * Reads the digits between the first '(' and the next ')', so "VARCHAR(255)" gives 255; no
	 * parentheses gives 0, and non-digit content makes parseInt throw.
	 */
	private int getPrecision(String input) {
	    int precision = 0;
	    int posStart = input.indexOf('(');
	    
	    if (posStart > 0) {
	    	int posEnd = input.indexOf(')', posStart);
	    	
	    	if (posEnd > 0) {
	    		precision = Integer.parseInt(input.substring(posStart+1, posEnd));
	    	}
	    }

	    return precision;
	}
}
