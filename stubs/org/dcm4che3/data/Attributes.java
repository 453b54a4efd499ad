// Small replacement for dcm4che3's Attributes, written for this project: the top-level elements of
// a data set as raw values with their VR, read back as text, numbers or dates.
package org.dcm4che3.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Attributes
{
    private final Map<Integer, String> vrs = new HashMap<>();
    private final Map<Integer, Object> values = new HashMap<>();
    private final boolean bigEndian;

    public Attributes(boolean bigEndian)
    {
        this.bigEndian = bigEndian;
    }

    public void setValue(int tag, String vr, Object value)
    {
        vrs.put(tag, vr);
        values.put(tag, value);
    }

    public boolean bigEndian()
    {
        return bigEndian;
    }

    /** The raw byte[] as stored, a Fragments, or null when absent or empty. */
    public Object getValue(int tag)
    {
        Object value = values.get(tag);
        if (value instanceof byte[] && ((byte[]) value).length == 0)
            return null;
        return value;
    }

    public String getString(int tag)
    {
        return getString(tag, null);
    }

    /** The first value as text (binary numbers in decimal); def when absent, empty or bulk data. */
    public String getString(int tag, String def)
    {
        Object value = getValue(tag);
        if (!(value instanceof byte[]))
            return def;
        String vr = vrs.get(tag);
        Number number = binary(vr, (byte[]) value);
        if (number != null)
            return number.toString();
        if (vr.startsWith("O") || vr.equals("UN"))
            return def;
        String s = new String((byte[]) value, StandardCharsets.ISO_8859_1);
        if (!vr.equals("LT") && !vr.equals("ST") && !vr.equals("UT") && !vr.equals("UR") && s.indexOf('\\') >= 0)
            s = s.substring(0, s.indexOf('\\'));
        s = s.replaceAll("^[ \\x00]+|[ \\x00]+$", "");
        return s.isEmpty() ? def : s;
    }

    /** IS values are parsed, US/SS/UL/SL read as binary; any other VR gives def. */
    public int getInt(int tag, int def)
    {
        Object value = getValue(tag);
        if (!(value instanceof byte[]))
            return def;
        String vr = vrs.get(tag);
        if (vr.equals("IS"))
        {
            try
            {
                return Integer.parseInt(getString(tag, ""));
            }
            catch (NumberFormatException e)
            {
                return def;
            }
        }
        if (vr.equals("US") || vr.equals("SS") || vr.equals("UL") || vr.equals("SL"))
            return binary(vr, (byte[]) value).intValue();
        return def;
    }

    /** A DA value (yyyyMMdd or yyyy.MM.dd) as a Date, otherwise null. */
    public Date getDate(int tag)
    {
        String s = getString(tag);
        if (s == null)
            return null;
        for (String pattern : new String[] {"yyyyMMdd", "yyyy.MM.dd"})
        {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            if (date != null && position.getIndex() == s.length())
                return date;
        }
        return null;
    }

    private Number binary(String vr, byte[] value)
    {
        ByteBuffer buffer = ByteBuffer.wrap(value).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        switch (vr)
        {
            case "US": return buffer.getShort() & 0xFFFF;
            case "SS": return buffer.getShort();
            case "UL": return buffer.getInt() & 0xFFFFFFFFL;
            case "SL": return buffer.getInt();
            case "FL": return buffer.getFloat();
            case "FD": return buffer.getDouble();
            default: return null;
        }
    }
}
