/*
 * Holds a named value as an Asn1Object, with field 0 as the encoded name, field 1 as the value and
 * field 2 as a table of entries, plus flag bits read as critical and optional. Both constructors
 * set the same tag and flags.
 */
package FenviZo;

import java.util.Hashtable;

class ValueSequence extends Asn1Object
{
    public ValueSequence()
    {
        setTagType(tagFor(29L));
        setFlags(192);
    }

    public ValueSequence(String oid, String value)
    {
        setTagType(tagFor(29L));
        setFlags(192);
        setName(oid);
        setValue(value);
    }


    public String getName()
    {
        // A name that cannot be decoded comes back as null, while getValue falls back to an empty
        // string.
        return decodeName(getField(0), null);
    }


    public String getValue()
    {
        return getStringValue(getField(1), "");
    }


    public Hashtable getEntries()
    {
        return decodeEntries(getField(2));
    }


    public boolean isCritical()
    {
        return getFlag(0x01);
    }


    public boolean isOptional()
    {
        return getFlag(0x02);
    }


    public void setName(String oid)
    {
        setField(encodeName(oid), 0);
    }


    public void setValue(String value)
    {
        setField(encodeValue(value), 1);
    }


    /**
     * Null or empty input gives null; otherwise the object's content is copied into a new
     * instance.
     */
    public static ValueSequence fromObject(Asn1Object obj)
    {
        if ((obj == null) || obj.isEmpty())
            return null;

        ValueSequence result = new ValueSequence();
        result.copyFrom(obj);
        return result;
    }
}
