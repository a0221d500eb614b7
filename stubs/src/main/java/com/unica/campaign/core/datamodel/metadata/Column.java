// Stand-in for the platform's database column metadata.
package com.unica.campaign.core.datamodel.metadata;

import java.io.Serializable;
import java.sql.Types;

public class Column implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final int dataType;
	private final String dataTypeName;
	private final int size;
	private final int decimalDigits;
	private final int scaleDigits;
	private final int ordinalPosition;
	private final boolean nullable;

	/** A column whose position in its table is not known (0). */
	public Column(String name, int dataType, String dataTypeName, int size, int decimalDigits, int scaleDigits,
			boolean nullable) {
		this(name, dataType, dataTypeName, size, decimalDigits, scaleDigits, 0, nullable);
	}

	/**
	 * @param dataType a java.sql.Types code
	 * @param ordinalPosition 1-based position in the table
	 */
	public Column(String name, int dataType, String dataTypeName, int size, int decimalDigits, int scaleDigits,
			int ordinalPosition, boolean nullable) {
		this.name = name;
		this.dataType = dataType;
		this.dataTypeName = dataTypeName;
		this.size = size;
		this.decimalDigits = decimalDigits;
		this.scaleDigits = scaleDigits;
		this.ordinalPosition = ordinalPosition;
		this.nullable = nullable;
	}

	public String getName() {
		return name;
	}

	public int getDataType() {
		return dataType;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public int getSize() {
		return size;
	}

	public int getDecimalDigits() {
		return decimalDigits;
	}

	public int getScaleDigits() {
		return scaleDigits;
	}

	public int getOrdinalPosition() {
		return ordinalPosition;
	}

	public boolean isNullable() {
		return nullable;
	}

	public boolean isDateColumn() {
		return dataType == Types.DATE || dataType == Types.TIME || dataType == Types.TIMESTAMP;
	}

	@Override
	public String toString() {
		return name + " " + dataTypeName;
	}
}
