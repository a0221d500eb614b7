package com.pridaria.interact.api;

import com.pridaria.interact.exceptions.InvalidInputDataException;
import com.pridaria.interact.util.CaseInsensitiveString;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

/**
 * NameValuePairImpl implements the {@link NameValuePair} interface. The value is held in the field
 * of its data type ("string", "numeric" or "datetime"); a pair built from several values also keeps
 * the whole collection. The name is kept case-insensitive for lookups (see {@link #getNameInternal()}).
 */
public class NameValuePairImpl implements NameValuePair, Externalizable
{
    /**
     * Checked on reading even for Externalizable; the field order in writeExternal and
     * readExternal is the format this ID stands for.
     */
    public static final long serialVersionUID = 0x02L;

    private CaseInsensitiveString name;
    private String valueDataType;
    private String valueAsString;
    private Double valueAsNumeric;
    private Date valueAsDate;
    private Collection<Object> valueAsCollection;
    /**
     * An expression pair carries a rule expression as its string value, evaluated by the runtime
     * when the event is posted.
     */
    private boolean expression;

    /**
     * Externalizable needs a public no-arg constructor.
     */
    public NameValuePairImpl()
    {
    }

    /**
     * Builds a pair, converting the value to the given type: a number or numeric text for
     * "numeric", a date, a time in milliseconds or text in the {@link DateFormatter} form for
     * "datetime", anything (as its text) for "string" and for any other type. A value that does
     * not convert leaves the pair without a value.
     *
     * @param name the name
     * @param valueDataType "string", "numeric" or "datetime"
     * @param value the value
     */
    public NameValuePairImpl(String name, String valueDataType, Object value)
    {
        setName(name);
        // Set before setValue, which picks the field to fill by this type. An unknown type stores
        // the value as text here, where validate would refuse it.
        this.valueDataType = valueDataType;
        try
        {
            setValue(value);
        }
        catch (IllegalArgumentException e)
        {
            // the value does not fit the type: the pair keeps no value
        }
    }

    /**
     * Builds a pair whose value is a rule expression when isExpression is true; the expression
     * text is kept as the string value whatever the data type.
     */
    public NameValuePairImpl(String name, String valueDataType, String value, boolean isExpression)
    {
        // An expression goes on as null, so setValue neither parses its text as a number or date
        // nor fails on it; the text is stored below instead, whatever the type.
        this(name, valueDataType, (Object) (isExpression ? null : value));
        this.expression = isExpression;
        if (isExpression)
        {
            this.valueAsString = value;
        }
    }

    /**
     * Stores the value in the field of this pair's data type.
     *
     * @throws IllegalArgumentException if the value does not convert to the data type
     */
    private void setValue(Object value)
    {
        // A null value fills no field, so in validate it passes for every accepted type.
        if (value == null)
        {
            return;
        }
        if (DATA_TYPE_NUMERIC.equalsIgnoreCase(valueDataType))
        {
            // Text such as "1e3", "NaN" or "Infinity" also converts, since Double.valueOf accepts
            // it.
            if (value instanceof Number)
            {
                // Precision beyond 2^53 is lost: 9007199254740993L becomes 9007199254740992.0.
                valueAsNumeric = ((Number) value).doubleValue();
            }
            else
            {
                // NumberFormatException is an IllegalArgumentException
                valueAsNumeric = Double.valueOf(String.valueOf(value).trim());
            }
        }
        else if (DATA_TYPE_DATETIME.equalsIgnoreCase(valueDataType))
        {
            if (value instanceof Date)
            {
                // The caller's Date object is kept, not copied, so changing it later changes this
                // pair's value and hash.
                valueAsDate = (Date) value;
            }
            else if (value instanceof Number)
            {
                // Read as milliseconds since the epoch; a fraction is cut off, so 1500.7 gives
                // 1500 ms.
                valueAsDate = new Date(((Number) value).longValue());
            }
            else
            {
                try
                {
                    valueAsDate = DateFormatter.parseStringIntoDate(String.valueOf(value));
                }
                catch (ParseException e)
                {
                    // Rethrown as IllegalArgumentException so the constructor drops the value and
                    // validate reports it, as for a bad number.
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
            }
        }
        else
        {
            valueAsString = String.valueOf(value);
        }
    }

    @Override
    public void validate(String name, String valueDataType, Object value, String nodeName)
            throws InvalidInputDataException
    {
        // Name and type are changed before any check, so they stay changed when validate throws.
        setName(name);
        this.valueDataType = valueDataType;
        // For example "age,abc,numeric" for name age, value "abc", type numeric.
        String entry = name + "," + value + "," + valueDataType;
        // Any node name starting with "audienceid" in any case, such as "AudienceID1", picks the
        // audience-ID message codes.
        boolean audienceId = nodeName != null && nodeName.toLowerCase().startsWith("audienceid");
        if (!DATA_TYPE_STRING.equalsIgnoreCase(valueDataType)
                && !DATA_TYPE_NUMERIC.equalsIgnoreCase(valueDataType)
                && !DATA_TYPE_DATETIME.equalsIgnoreCase(valueDataType))
        {
            throw new InvalidInputDataException(AdvisoryMessageCodesUtil.createMsg(
                    audienceId ? AdvisoryMessageCodes.INVALID_AUDIENCEID_TYPE : AdvisoryMessageCodes.INVALID_PARAMETER_TYPE, entry, valueDataType));
        }
        try
        {
            setValue(value);
        }
        catch (IllegalArgumentException e)
        {
            throw new InvalidInputDataException(AdvisoryMessageCodesUtil.createMsg(
                    audienceId ? AdvisoryMessageCodes.INVALID_AUDIENCEID_VALUE : AdvisoryMessageCodes.INVALID_PARAMETER_VALUE, entry, String.valueOf(value)), e);
        }
    }

    @Override
    public String getName()
    {
        return name == null ? null : name.toString();
    }

    /**
     * @return the name as a case-insensitive key
     */
    public CaseInsensitiveString getNameInternal()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = CaseInsensitiveString.create(name);
    }

    @Override
    public String getValueDataType()
    {
        return valueDataType;
    }

    @Override
    public void setValueDataType(String valueDataType)
    {
        this.valueDataType = valueDataType;
    }

    @Override
    public String getValueAsString()
    {
        return valueAsString;
    }

    @Override
    public void setValueAsString(String valueAsString)
    {
        this.valueAsString = valueAsString;
    }

    @Override
    public Double getValueAsNumeric()
    {
        return valueAsNumeric;
    }

    @Override
    public void setValueAsNumeric(Double valueAsNumeric)
    {
        this.valueAsNumeric = valueAsNumeric;
    }

    @Override
    public Date getValueAsDate()
    {
        return valueAsDate;
    }

    @Override
    public void setValueAsDate(Date valueAsDate)
    {
        this.valueAsDate = valueAsDate;
    }

    /**
     * @return all values of a pair built from several values, or null
     */
    public Collection<Object> getValueAsCollection()
    {
        return valueAsCollection;
    }

    public void setValueAsCollection(Collection<Object> valueAsCollection)
    {
        this.valueAsCollection = valueAsCollection;
    }

    /**
     * @return true if the string value is a rule expression to evaluate
     */
    public boolean isExpression()
    {
        return expression;
    }

    @Override
    public String toString()
    {
        Object value;
        // A collection takes precedence over the field of the data type.
        if (valueAsCollection != null)
        {
            value = valueAsCollection;
        }
        else if (DATA_TYPE_NUMERIC.equalsIgnoreCase(valueDataType))
        {
            value = valueAsNumeric;
        }
        else if (DATA_TYPE_DATETIME.equalsIgnoreCase(valueDataType))
        {
            value = DateFormatter.getDateAsString(valueAsDate);
        }
        else
        {
            value = valueAsString;
        }
        return "NameValuePairImpl [name=" + getName() + ", type=" + valueDataType + ", value=" + value
                + (expression ? ", expression" : "") + "]";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Same order as writeExternal.
        setName((String) in.readObject());
        valueDataType = (String) in.readObject();
        valueAsString = (String) in.readObject();
        valueAsNumeric = (Double) in.readObject();
        valueAsDate = (Date) in.readObject();
        // Comes back as the ArrayList that was written, whatever collection type was set before
        // writing.
        valueAsCollection = (Collection<Object>) in.readObject();
        // A primitive boolean written last; reading it with readObject, or in another position,
        // breaks the stream.
        expression = in.readBoolean();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // The name goes out as plain text and is rebuilt through setName on reading.
        out.writeObject(getName());
        out.writeObject(valueDataType);
        out.writeObject(valueAsString);
        out.writeObject(valueAsNumeric);
        out.writeObject(valueAsDate);
        // the collection is written as a list, since the caller's collection may not be serializable
        out.writeObject(valueAsCollection == null ? null : new ArrayList<Object>(valueAsCollection));
        out.writeBoolean(expression);
    }

    /**
     * Equal name (ignoring case), data type (ignoring case) and value, so that audience IDs built apart for the same
     * visitor are one map key.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof NameValuePairImpl))
            return false;
        NameValuePairImpl other = (NameValuePairImpl) obj;
        return Objects.equals(name, other.name)
                && (valueDataType == null ? other.valueDataType == null : valueDataType.equalsIgnoreCase(other.valueDataType))
                && Objects.equals(valueAsString, other.valueAsString) && Objects.equals(valueAsNumeric, other.valueAsNumeric)
                && Objects.equals(valueAsDate, other.valueAsDate) && Objects.equals(valueAsCollection, other.valueAsCollection)
                && expression == other.expression;
    }

    @Override
    public int hashCode()
    {
        // Type is lowered to match the equalsIgnoreCase test in equals. Collection and expression
        // are left out, which still gives equal pairs equal hashes, since equals only adds checks
        // on them.
        return Objects.hash(name, valueDataType == null ? null : valueDataType.toLowerCase(), valueAsString, valueAsNumeric, valueAsDate);
    }
}
