/*
 * A name and value pair tagged with a DataType and created through typed factory methods. It is
 * serialized through Externalizable, which writes the type as its one-byte id. A static map from
 * id to DataType, filled once from the enum values, lets readExternal turn that byte back into the
 * enum. A parameter may instead hold an expression string with a declared type, and isExpression
 * reports this. Ordering compares names only.
 */
package com.pridaria.interact.api.activityorchestrator;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A parameter (key-value pair)
 * 
 * 
 */
public class Parameter implements Externalizable, Comparable<Parameter> {

    /**
     * Enumeration containing supported data types
     */
    public static enum DataType {
        Unknown(0),
        String(1),
        Numeric(2),
        DateTime(3),
        StringCollection(4),
        NumericCollection(5),
        DateTimeCollection(6);

        /**
         * Written in place of the enum during serialization, so changing an id breaks reading data
         * written earlier.
         */
        private final byte id;

        private DataType(final int id) {
            this.id = (byte) id;
        }
    }

    /**
     * Filled by the static block below; looking up an id with no entry returns null.
     */
    private static Map<Byte, DataType> _dataTypeMap = new HashMap<Byte, DataType>();

    static {
        for (DataType type : DataType.values()) {
            _dataTypeMap.put(type.id, type);
        }
    }

    /**
     * Returns the data type with the specified id
     * 
     * @param id
     * @return
     */
    private static DataType getTypeById(final byte id) {
        // An unknown byte yields null rather than an exception, and readExternal then stores a
        // null valueDataType.
        return _dataTypeMap.get(id);
    }
    
    private String    name;
    private Object    value;
    private DataType  valueDataType;
    private boolean   hasExpression;

    /**
     * Public no-arg constructor required by Externalizable
     */
    public Parameter() {
    }

    private Parameter(final String name, final DataType type, final Object value, final boolean hasExpression) {
        this.name = name;
        this.valueDataType = type;
        this.value = value;
        this.hasExpression = hasExpression;
    }
    
    public static Parameter create(final String name, final String stringValue) {
        Parameter param = new Parameter(name, DataType.String, stringValue, false);
        return param;
    }
    
    public static Parameter create(final String name, final Number numberValue) {
        Parameter param = new Parameter(name, DataType.Numeric, numberValue, false);
        return param;
    }

    public static Parameter create(final String name, final Date datetimeValue) {
        Parameter param = new Parameter(name, DataType.DateTime, datetimeValue, false);
        return param;
    }

    public static Parameter create(final String name, final String[] stringValues) {
        Parameter param = new Parameter(name, DataType.StringCollection, stringValues, false);
        return param;
    }
    
    public static Parameter create(final String name, final Number[] numberValues) {
        Parameter param = new Parameter(name, DataType.NumericCollection, numberValues, false);
        return param;
    }

    public static Parameter create(final String name, final Date[] datetimeValues) {
        Parameter param = new Parameter(name, DataType.DateTimeCollection, datetimeValues, false);
        return param;
    }
    
    /**
     * The expression text itself becomes the value while the type argument is stored as given,
     * e.g. a DataType.Numeric expression parameter still holds a String value.
     */
    public static Parameter create(final String name, final DataType type, final String expression) {
        Parameter param = new Parameter(name, type, expression, true);
        return param;
    }
    
    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public DataType getValueDataType() {
        return valueDataType;
    }

    public boolean isExpression() {
        return hasExpression;
    }

    /*
     * Compare parameters by name only. Value data type is ignored here.
     */
    @Override
    public int compareTo(final Parameter o) {
        // String.compareTo makes ordering case-sensitive, and a null name on either side throws
        // NullPointerException.
        return name.compareTo(o.name);
    }

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// Fields are read in exactly the order writeExternal writes them: name, type id, value,
		// expression flag.
		name = (String) in.readObject();
		valueDataType = Parameter.getTypeById(in.readByte());
		value = in.readObject();
		hasExpression = in.readBoolean();
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeObject(name);
		// valueDataType must be non-null here; an instance made with the no-arg constructor and
		// never read has none.
		out.writeByte(valueDataType.id);
		out.writeObject(value);
		out.writeBoolean(hasExpression);
	}
}
