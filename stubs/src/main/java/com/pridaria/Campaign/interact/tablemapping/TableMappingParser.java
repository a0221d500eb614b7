// Stand-in for the design-time product's profile table mapping reader (not in this tree); the XML layout is this stand-in's own.
package com.pridaria.Campaign.interact.tablemapping;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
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
 * Reads the profile table mapping of an audience level (DepProfileMap.getProfileMapXML()):
 *
 * <pre>
 * &lt;ProfileMap audienceLevel="Customer"&gt;
 *   &lt;Table name="Customer" physicalName="CUSTOMER" base="true"&gt;
 *     &lt;Column name="CustomerID" physicalName="CUST_ID" type="number"/&gt;
 *     &lt;Column name="Tier" physicalName="TIER" type="string" default="Bronze"/&gt;
 *     &lt;AudienceField name="CustomerID" column="CustomerID"/&gt;
 *   &lt;/Table&gt;
 *   &lt;Table name="Accounts" physicalName="ACCOUNTS" parent="Customer" join="inner" preLoad="false"&gt;
 *     &lt;Column name="CustomerID" physicalName="CUST_ID" type="number"/&gt;
 *     &lt;JoinField field="CustomerID" parentField="CustomerID"/&gt;
 *   &lt;/Table&gt;
 * &lt;/ProfileMap&gt;
 * </pre>
 *
 * Names are kept in lower case. Column types are string, number or date; a default (dates as
 * yyyy-MM-dd) is used when the column is missing from the database. Without AudienceField
 * elements each audience ID field maps to the base table column of the same name. Joins are
 * default, inner or outer.
 */
public final class TableMappingParser {

	private static final String DATE_PATTERN = "yyyy-MM-dd";

	private TableMappingParser() {
	}

	/**
	 * Builds the mapping of an audience level from its XML. The schema, when given, is set on every
	 * table; aliases are left for the caller to assign.
	 */
	public static TableMappingInfo createTableMappingInfo(DepAudienceLevel audienceLevel, String xml, String schemaName)
			throws TableMappingValidationException {
		String levelName = audienceLevel == null ? null : audienceLevel.getAudienceName();
		Element root = parse(xml, levelName);
		if (levelName == null) {
			levelName = root.getAttribute("audienceLevel");
		}
		TableMappingInfo mapping = new TableMappingInfo(levelName);

		Map<TableInfo, Element> parentLinks = new LinkedHashMap<TableInfo, Element>();
		for (Element tableElement : children(root, "Table")) {
			TableInfo table = createTable(tableElement, schemaName);
			mapping.addTableInfo(table);
			if (!table.getIsBaseTable()) {
				parentLinks.put(table, tableElement);
			}
		}
		if (mapping.getProfileTableInfo() == null) {
			throw new TableMappingValidationException(InteractErrorCode.PROFILE_TABLE_NOT_CONFIGURED, new Serializable[] { levelName });
		}
		mapAudienceFields((BaseTableInfo) mapping.getProfileTableInfo(), audienceLevel, children(
				findTableElement(root, mapping.getProfileTableName()), "AudienceField"));

		for (Map.Entry<TableInfo, Element> link : parentLinks.entrySet()) {
			join(mapping, (DimensionTableInfo) link.getKey(), link.getValue());
		}
		return mapping;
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

	private static TableInfo createTable(Element tableElement, String schemaName) throws TableMappingValidationException {
		String name = lower(tableElement.getAttribute("name"));
		String physicalName = tableElement.getAttribute("physicalName");
		if (name.length() == 0 || physicalName.length() == 0) {
			throw new TableMappingValidationException(InteractErrorCode.INVALID_TABLE_NAME, new Serializable[] { name });
		}
		Map<String, ColumnInfo> columns = new LinkedHashMap<String, ColumnInfo>();
		int order = 0;
		for (Element columnElement : children(tableElement, "Column")) {
			String columnName = lower(columnElement.getAttribute("name"));
			String physicalColumn = columnElement.getAttribute("physicalName");
			if (columnName.length() == 0) {
				throw new TableMappingValidationException(InteractErrorCode.INVALID_TABLE_COLUMN_NAME, new Serializable[] { name + "." });
			}
			int type = columnType(columnElement.getAttribute("type"));
			ColumnInfo column = new ColumnInfo(columnName, physicalColumn.length() == 0 ? columnName : physicalColumn, type, order++);
			if (columnElement.hasAttribute("default")) {
				column.setDefaultValue(defaultValue(columnElement.getAttribute("default"), type, name + "." + columnName));
			}
			columns.put(columnName, column);
		}
		TableInfo table = Boolean.parseBoolean(tableElement.getAttribute("base"))
				? new BaseTableInfo(name, physicalName, schemaName, columns, null)
				: new DimensionTableInfo(name, physicalName, schemaName, columns, null);
		if (tableElement.hasAttribute("preLoad")) {
			table.setIsPreLoad(Boolean.parseBoolean(tableElement.getAttribute("preLoad")));
		}
		return table;
	}

	private static void mapAudienceFields(BaseTableInfo profileTable, DepAudienceLevel audienceLevel, List<Element> fieldElements)
			throws TableMappingValidationException {
		Map<String, String> fieldToColumn = new LinkedHashMap<String, String>();
		for (Element fieldElement : fieldElements) {
			String field = lower(fieldElement.getAttribute("name"));
			String column = fieldElement.hasAttribute("column") ? lower(fieldElement.getAttribute("column")) : field;
			fieldToColumn.put(field, column);
		}
		if (audienceLevel != null) {
			for (DepAudienceField audienceField : audienceLevel.getAudienceFields()) {
				String field = lower(audienceField.getName());
				if (!fieldToColumn.containsKey(field)) {
					if (!fieldElements.isEmpty()) {
						throw new TableMappingValidationException(InteractErrorCode.AUDIENCE_ID_MAPPING_NOT_FOUND,
								new Serializable[] { audienceField.getName(), profileTable.getLogicalName() });
					}
					fieldToColumn.put(field, field);
				}
			}
		}
		for (Map.Entry<String, String> entry : fieldToColumn.entrySet()) {
			if (profileTable.getColumnInfo(entry.getValue()) == null) {
				throw new TableMappingValidationException(InteractErrorCode.AUDIENCE_ID_MAPPING_NOT_FOUND,
						new Serializable[] { entry.getKey(), profileTable.getLogicalName() });
			}
			profileTable.addAudienceIDToLogicalFieldMap(entry.getKey(), entry.getValue());
		}
	}

	private static void join(TableMappingInfo mapping, DimensionTableInfo table, Element tableElement)
			throws TableMappingValidationException {
		String parentName = lower(tableElement.getAttribute("parent"));
		TableInfo parent = mapping.getTableInfo(parentName);
		if (parent == null || parent == table) {
			throw new TableMappingValidationException(InteractErrorCode.INVALID_TABLE_NAME, new Serializable[] { parentName });
		}
		Map<String, String> fieldToParentField = new LinkedHashMap<String, String>();
		for (Element joinField : children(tableElement, "JoinField")) {
			String field = lower(joinField.getAttribute("field"));
			String parentField = joinField.hasAttribute("parentField") ? lower(joinField.getAttribute("parentField")) : field;
			if (table.getColumnInfo(field) == null) {
				throw new TableMappingValidationException(InteractErrorCode.INVALID_TABLE_COLUMN_NAME,
						new Serializable[] { table.getLogicalName() + "." + field });
			}
			if (parent.getColumnInfo(parentField) == null) {
				throw new TableMappingValidationException(InteractErrorCode.INVALID_TABLE_COLUMN_NAME,
						new Serializable[] { parent.getLogicalName() + "." + parentField });
			}
			fieldToParentField.put(field, parentField);
		}
		if (fieldToParentField.isEmpty()) {
			throw new TableMappingValidationException(InteractErrorCode.INVALID_TABLE_COLUMN_NAME,
					new Serializable[] { table.getLogicalName() + "." });
		}
		int joinType = joinType(tableElement.getAttribute("join"));
		table.addParentTableMap(parent.getLogicalName(), new JoinInfo(parent.getLogicalName(), joinType, fieldToParentField));
		parent.addDimensionJoinTableMap(table.getLogicalName(), new JoinInfo(table.getLogicalName(), joinType, fieldToParentField));
	}

	private static int columnType(String type) {
		if ("string".equalsIgnoreCase(type)) {
			return 1;
		}
		if ("number".equalsIgnoreCase(type)) {
			return 2;
		}
		if ("date".equalsIgnoreCase(type)) {
			return 3;
		}
		return -1;
	}

	private static int joinType(String join) {
		if ("inner".equalsIgnoreCase(join)) {
			return 2;
		}
		if ("outer".equalsIgnoreCase(join)) {
			return 3;
		}
		return 1;
	}

	private static Object defaultValue(String value, int type, String column) throws TableMappingValidationException {
		try {
			if (type == 2) {
				return Double.valueOf(value);
			}
			if (type == 3) {
				return new SimpleDateFormat(DATE_PATTERN).parse(value);
			}
			return value;
		} catch (NumberFormatException e) {
			throw new TableMappingValidationException(InteractErrorCode.CANNOT_CONVERT_STRING_TO_NUMBER, new Serializable[] { value }, e);
		} catch (ParseException e) {
			throw new TableMappingValidationException(InteractErrorCode.CANNOT_CONVERT_STRING_TO_DATE, new Serializable[] { value }, e);
		}
	}

	private static Element findTableElement(Element root, String logicalName) {
		for (Element tableElement : children(root, "Table")) {
			if (lower(tableElement.getAttribute("name")).equals(logicalName)) {
				return tableElement;
			}
		}
		return root;
	}

	private static List<Element> children(Element parent, String tagName) {
		List<Element> result = new ArrayList<Element>();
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
