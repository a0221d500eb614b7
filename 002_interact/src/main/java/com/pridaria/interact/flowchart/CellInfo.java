/*
 * Holds an immutable triple of id, name and code strings, any of which may be null; equality,
 * hashing and the text form all use all three fields, so instances can serve as set members or map
 * keys.
 */
package com.pridaria.interact.flowchart;

public class CellInfo {
	private final String cellId, cellName, cellCode;

	/**
	 * Constructor
	 * @param cellId
	 * @param cellName
	 * @param cellCode
	 */
	public CellInfo(String cellId, String cellName, String cellCode) {
		this.cellId = cellId;
		this.cellName = cellName;
		this.cellCode = cellCode;
	}

	/**
	 * Get cellId 
	 * @return cellId
	 */
	public String getCellId() {
		return cellId;
	}

	/**
	 * Get cellName
	 * @return cellName
	 */
	public String getCellName() {
		return cellName;
	}

	/**
	 * Get the cellCode
	 * @return cellCode
	 */
	public String getCellCode() {
		return cellCode;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing getClass() instead of instanceof means an instance of a subclass never equals
		// a plain CellInfo.
		if (o == null || getClass() != o.getClass()) return false;

		CellInfo cellInfo = (CellInfo) o;

		// A null field equals only a null field on the other object.
		if (cellCode != null ? !cellCode.equals(cellInfo.cellCode) : cellInfo.cellCode != null) return false;
		if (cellId != null ? !cellId.equals(cellInfo.cellId) : cellInfo.cellId != null) return false;
		if (cellName != null ? !cellName.equals(cellInfo.cellName) : cellInfo.cellName != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Null fields contribute 0, so an instance with all three fields null hashes to 0,
		// matching equals.
		int result = cellId != null ? cellId.hashCode() : 0;
		result = 31 * result + (cellName != null ? cellName.hashCode() : 0);
		result = 31 * result + (cellCode != null ? cellCode.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "CellInfo{" +
				"cellId='" + cellId + '\'' +
				", cellName='" + cellName + '\'' +
				", cellCode='" + cellCode + '\'' +
				'}';
	}
}
