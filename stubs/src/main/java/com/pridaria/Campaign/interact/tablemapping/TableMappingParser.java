// Stand-in for the design-time product's profile table mapping reader (not in this tree); reads the flowchart schema's TableManager element.
package com.pridaria.Campaign.interact.tablemapping;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.pridaria.Campaign.datamodel.baseimpl.interact.BaseTableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.ColumnInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.DimensionTableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.JoinInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableMappingInfo;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceField;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;
import com.pridaria.Campaign.interact.tablemapping.exception.TableMappingValidationException;

/**
 * Reads the profile table mapping of an audience level: the {@code <TableManager>} element of the
 * flowchart schema (flowchart.xsd, TableManagerType), as a deployment's DepProfileMap carries it and
 * as a flowchart test run sends it:
 *
 * <pre>
 * &lt;TableManager&gt;&lt;Tables&gt;&lt;TableManager&gt;&lt;UserTables&gt;
 *   &lt;RecordTables&gt;&lt;RecordTable&gt;&lt;RelationsTable&gt;&lt;Table&gt;...&lt;/Table&gt;&lt;TableRelations&gt;...&lt;/TableRelations&gt;&lt;/RelationsTable&gt;&lt;/RecordTable&gt;&lt;/RecordTables&gt;
 *   &lt;FactTables&gt;...&lt;/FactTables&gt;
 *   &lt;GeneralTables&gt;...&lt;/GeneralTables&gt;
 * &lt;/UserTables&gt;&lt;/TableManager&gt;&lt;/Tables&gt;&lt;/TableManager&gt;
 * </pre>
 *
 * The record table whose BaseKeyName is the audience level is the profile table; its key fields,
 * in order, hold the audience ID fields. Record tables of other audience levels are left out; fact
 * and general tables are dimension tables, joined through the TableRelations of the table they hang
 * off (the join type from the dimension's Flags: INNERJOIN, OUTERJOIN). Names are kept in lower case.
 */
public final class TableMappingParser {

	private TableMappingParser() {
	}

	/**
	 * Builds the mapping of an audience level from its XML. The schema, when given, is set on every
	 * table (else the one of an InternalName written schema.table); aliases are left for the caller to assign.
	 */
	public static TableMappingInfo createTableMappingInfo(DepAudienceLevel audienceLevel, String xml, String schemaName)
			throws TableMappingValidationException {
		if (audienceLevel == null) {
			throw new TableMappingValidationException(InteractErrorCode.AUDIENCE_LEVEL_NOT_CONFIGURED, new Serializable[] { null });
		}
		String levelName = audienceLevel.getAudienceName();
		Element userTables = path(parse(xml, levelName), "Tables", "TableManager", "UserTables");
		if (userTables == null) {
			throw new TableMappingValidationException(InteractErrorCode.MISSING_TABLE_MAPPING, new Serializable[] { levelName });
		}
		TableMappingInfo mapping = new TableMappingInfo(levelName);
		Map<String, TableInfo> tablesById = new LinkedHashMap<String, TableInfo>();
		Map<String, String> flagsByName = new LinkedHashMap<String, String>();
		Map<TableInfo, List<Element>> relations = new LinkedHashMap<TableInfo, List<Element>>();

		for (Element recordTable : children(path(userTables, "RecordTables"), "RecordTable")) {
			Element tableElement = path(recordTable, "RelationsTable", "Table");
			if (!levelName.equalsIgnoreCase(text(tableElement, "BaseKeyName"))) {
				continue;
			}
			BaseTableInfo table = (BaseTableInfo) createTable(tableElement, schemaName, true);
			mapAudienceFields(table, audienceLevel, tableElement);
			add(mapping, tablesById, relations, table, tableElement, path(recordTable, "RelationsTable", "TableRelations"));
		}
		for (Element factTable : children(path(userTables, "FactTables"), "FactTable")) {
			Element tableElement = path(factTable, "RelationsTable", "Table");
			TableInfo table = createTable(tableElement, schemaName, false);
			flagsByName.put(table.getLogicalName(), text(tableElement, "Flags"));
			add(mapping, tablesById, relations, table, tableElement, path(factTable, "RelationsTable", "TableRelations"));
		}
		for (Element generalTable : children(path(userTables, "GeneralTables"), "GeneralTable")) {
			Element tableElement = path(generalTable, "Table");
			add(mapping, tablesById, relations, createTable(tableElement, schemaName, false), tableElement, null);
		}
		if (mapping.getProfileTableInfo() == null) {
			throw new TableMappingValidationException(InteractErrorCode.PROFILE_TABLE_NOT_CONFIGURED, new Serializable[] { levelName });
		}
		for (Map.Entry<TableInfo, List<Element>> entry : relations.entrySet()) {
			for (Element relation : entry.getValue()) {
				join(entry.getKey(), tablesById.get(text(relation, "DimTableID")), relation, flagsByName);
			}
		}
		return mapping;
	}

	private static void add(TableMappingInfo mapping, Map<String, TableInfo> tablesById, Map<TableInfo, List<Element>> relations,
			TableInfo table, Element tableElement, Element tableRelations) {
		mapping.addTableInfo(table);
		tablesById.put(text(tableElement, "TableID"), table);
		relations.put(table, children(tableRelations, "TableRelation"));
	}

	private static Element parse(String xml, String levelName) throws TableMappingValidationException {
		if (xml == null || xml.trim().length() == 0) {
			throw new TableMappingValidationException(InteractErrorCode.MISSING_TABLE_MAPPING, new Serializable[] { levelName });
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (ParserConfigurationException e) {
			throw new TableMappingValidationException(InteractErrorCode.MISSING_TABLE_MAPPING, new Serializable[] { levelName }, e);
		} catch (SAXException e) {
			throw new TableMappingValidationException(InteractErrorCode.MISSING_TABLE_MAPPING, new Serializable[] { levelName }, e);
		} catch (IOException e) {
			throw new TableMappingValidationException(InteractErrorCode.MISSING_TABLE_MAPPING, new Serializable[] { levelName }, e);
		}
	}

	private static TableInfo createTable(Element tableElement, String schemaName, boolean base) throws TableMappingValidationException {
		String name = lower(text(tableElement, "TableName"));
		String physicalName = text(tableElement, "InternalName");
		if (name.length() == 0 || physicalName.length() == 0) {
			throw new TableMappingValidationException(InteractErrorCode.INVALID_TABLE_NAME, new Serializable[] { name });
		}
		int dot = physicalName.indexOf('.');
		if (dot >= 0) {
			if (schemaName == null || schemaName.trim().length() == 0) {
				schemaName = physicalName.substring(0, dot);
			}
			physicalName = physicalName.substring(dot + 1);
		}
		Map<String, ColumnInfo> columns = new LinkedHashMap<String, ColumnInfo>();
		for (Element field : children(path(tableElement, "DBBaseTable", "FieldInfoList"), "FieldInfo")) {
			String selIndex = text(field, "SelIndex");
			if (selIndex.length() == 0) {
				continue;
			}
			String columnName = lower(text(field, "FieldName"));
			String physicalColumn = text(field, "InternalFieldName");
			if (columnName.length() == 0 || physicalColumn.length() == 0) {
				throw new TableMappingValidationException(InteractErrorCode.INVALID_TABLE_COLUMN_NAME, new Serializable[] { name + "." + columnName });
			}
			int order;
			try {
				order = Integer.parseInt(selIndex.substring(1));
			} catch (NumberFormatException e) {
				throw new TableMappingValidationException(InteractErrorCode.INVALID_TABLE_COLUMN_NAME, new Serializable[] { name + "." + columnName }, e);
			}
			columns.put(columnName, new ColumnInfo(columnName, physicalColumn, columnType(field, name + "." + columnName), order));
		}
		return base ? new BaseTableInfo(name, physicalName, schemaName, columns, null)
				: new DimensionTableInfo(name, physicalName, schemaName, columns, null);
	}

	/** Pairs the audience ID fields, in order, with the key fields the table lists for its BaseKeyName. */
	private static void mapAudienceFields(BaseTableInfo profileTable, DepAudienceLevel audienceLevel, Element tableElement)
			throws TableMappingValidationException {
		String baseKeyName = text(tableElement, "BaseKeyName");
		List<Element> keyFields = null;
		for (Element key : children(path(tableElement, "KeyList"), "Key")) {
			if (baseKeyName.equalsIgnoreCase(text(key, "KeyName"))) {
				keyFields = children(key, "KeyFieldName");
				break;
			}
		}
		List<DepAudienceField> audienceFields = audienceLevel.getAudienceFields();
		if (keyFields == null || keyFields.size() != audienceFields.size()) {
			throw new TableMappingValidationException(InteractErrorCode.AUDIENCE_ID_MAPPING_NOT_FOUND,
					new Serializable[] { audienceLevel.getAudienceName(), profileTable.getLogicalName() });
		}
		for (int i = 0; i < keyFields.size(); i++) {
			String column = lower(keyFields.get(i).getTextContent());
			if (profileTable.getColumnInfo(column) == null) {
				throw new TableMappingValidationException(InteractErrorCode.AUDIENCE_ID_MAPPING_NOT_FOUND,
						new Serializable[] { audienceFields.get(i).getName(), profileTable.getLogicalName() });
			}
			profileTable.addAudienceIDToLogicalFieldMap(lower(audienceFields.get(i).getName()), column);
		}
	}

	/** Records a relation of a table to a dimension table on both sides: dimension field to base field. */
	private static void join(TableInfo table, TableInfo dimension, Element relation, Map<String, String> flagsByName)
			throws TableMappingValidationException {
		if (!(dimension instanceof DimensionTableInfo)) {
			throw new TableMappingValidationException(InteractErrorCode.INVALID_TABLE_NAME, new Serializable[] { text(relation, "DimTableID") });
		}
		Map<String, String> dimFieldToBaseField = new LinkedHashMap<String, String>();
		for (Element pair : children(path(relation, "DimBaseFieldNames"), "DimBaseFieldName")) {
			String dimField = lower(text(pair, "DimFieldName"));
			String baseField = lower(text(pair, "BaseFieldName"));
			if (dimension.getColumnInfo(dimField) == null) {
				throw new TableMappingValidationException(InteractErrorCode.INVALID_TABLE_COLUMN_NAME,
						new Serializable[] { dimension.getLogicalName() + "." + dimField });
			}
			if (table.getColumnInfo(baseField) == null) {
				throw new TableMappingValidationException(InteractErrorCode.INVALID_TABLE_COLUMN_NAME,
						new Serializable[] { table.getLogicalName() + "." + baseField });
			}
			dimFieldToBaseField.put(dimField, baseField);
		}
		if (dimFieldToBaseField.isEmpty()) {
			throw new TableMappingValidationException(InteractErrorCode.INVALID_TABLE_COLUMN_NAME,
					new Serializable[] { dimension.getLogicalName() + "." });
		}
		int joinType = joinType(flagsByName.get(dimension.getLogicalName()));
		((DimensionTableInfo) dimension).addParentTableMap(table.getLogicalName(), new JoinInfo(table.getLogicalName(), joinType, dimFieldToBaseField));
		table.addDimensionJoinTableMap(dimension.getLogicalName(), new JoinInfo(dimension.getLogicalName(), joinType, dimFieldToBaseField));
	}

	/** 1 string, 2 number, 3 date (Isdate 1); a DateTime field not flagged as a date is refused. */
	private static int columnType(Element field, String column) throws TableMappingValidationException {
		if ("1".equals(text(field, "Isdate"))) {
			return 3;
		}
		String type = text(field, "FieldType");
		if ("Char".equals(type) || "VarChar".equals(type)) {
			return 1;
		}
		if ("SmallInt".equals(type) || "Integer".equals(type) || "Float".equals(type) || "Double".equals(type)
				|| "Decimal".equals(type) || "BigInt".equals(type) || "Numeric".equals(type)) {
			return 2;
		}
		throw new TableMappingValidationException(InteractErrorCode.INVALID_TABLE_COLUMN_NAME, new Serializable[] { column });
	}

	/** 2 inner, 3 outer, else 1 (default), from "|"-separated flags. */
	private static int joinType(String flags) {
		List<String> list = new ArrayList<String>();
		for (String flag : (flags == null ? "" : flags).split("\\|")) {
			list.add(flag.trim());
		}
		if (list.contains("INNERJOIN")) {
			return 2;
		}
		if (list.contains("OUTERJOIN")) {
			return 3;
		}
		return 1;
	}

	/** The element reached through the named children in turn, or null. */
	private static Element path(Element parent, String... names) {
		Element current = parent;
		for (String name : names) {
			List<Element> found = children(current, name);
			current = found.isEmpty() ? null : found.get(0);
		}
		return current;
	}

	private static String text(Element parent, String name) {
		Element child = path(parent, name);
		return child == null ? "" : child.getTextContent().trim();
	}

	private static List<Element> children(Element parent, String tagName) {
		List<Element> result = new ArrayList<Element>();
		if (parent == null) {
			return result;
		}
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(node.getNodeName())) {
				result.add((Element) node);
			}
		}
		return result;
	}

	private static String lower(String value) {
		return value == null ? "" : value.trim().toLowerCase();
	}
}
