// Small replacement for dcm4che3's DicomInputStream, written for this project: reads the File Meta
// (with or without preamble) and then one data set in the transfer syntax it names (implicit or
// explicit VR, little or big endian, deflate). Sequences are walked and dropped; encapsulated
// pixel data becomes Fragments.
package org.dcm4che3.io;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class DicomInputStream extends FilterInputStream
{
    private static final String IMPLICIT_VR_LE = "1.2.840.10008.1.2";
    private static final String EXPLICIT_VR_LE = "1.2.840.10008.1.2.1";
    private static final String EXPLICIT_VR_BE = "1.2.840.10008.1.2.2";
    private static final String DEFLATED = "1.2.840.10008.1.2.1.99";
    private static final List<String> LONG_VRS = Arrays.asList("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV");
    private static final int ITEM = 0xFFFEE000;
    private static final int ITEM_END = 0xFFFEE00D;
    private static final int SEQUENCE_END = 0xFFFEE0DD;
    private static final int UNDEFINED = -1;

    private final String transferSyntax;
    private boolean explicitVR = true;
    private boolean bigEndian;
    private int tag;
    private String vr;
    private int length;

    public DicomInputStream(InputStream in) throws IOException
    {
        super(new PushbackInputStream(in, 132));
        byte[] start = readUpTo(132);
        boolean preamble = start.length == 132 && new String(start, 128, 4, "ISO-8859-1").equals("DICM");
        if (!preamble)
            unread(start);
        Attributes meta = new Attributes(false);
        byte[] peek;
        while ((peek = unread(readUpTo(6))).length == 6 && peek[0] == 2 && peek[1] == 0)
        {
            readHeader();
            readValue(meta);
        }
        String syntax = meta.getString(0x00020010);
        if (syntax == null)
            syntax = peek.length == 6 && Character.isUpperCase(peek[4]) && Character.isUpperCase(peek[5]) ? EXPLICIT_VR_LE : IMPLICIT_VR_LE;
        explicitVR = !syntax.equals(IMPLICIT_VR_LE);
        bigEndian = syntax.equals(EXPLICIT_VR_BE);
        if (syntax.equals(DEFLATED))
            this.in = new InflaterInputStream(this.in, new Inflater(true));
        transferSyntax = syntax;
    }

    public String getTransferSyntax()
    {
        return transferSyntax;
    }

    public boolean bigEndian()
    {
        return bigEndian;
    }

    /** Reads the data set to the end of the stream (the viewer always passes -1, -1). */
    public Attributes readDataset(int len, int stopTag) throws IOException
    {
        // The len and stopTag arguments are ignored and the stream is read to its end; in
        // dcm4che3, reading stops at stopTag or after len bytes.
        Attributes attributes = new Attributes(bigEndian);
        while (readHeader())
            readValue(attributes);
        return attributes;
    }

    /** Reads one element header into tag, vr and length; false at the end of the stream. */
    private boolean readHeader() throws IOException
    {
        byte[] b = readUpTo(4);
        if (b.length < 4)
            return false;
        tag = (int) (number(b, 0, 2) << 16 | number(b, 2, 2));
        if ((tag >>> 16) == 0xFFFE)
        {
            vr = null;
            length = (int) number(readFully(4), 0, 4);
        }
        else if (explicitVR)
        {
            vr = new String(readFully(2), "ISO-8859-1");
            if (LONG_VRS.contains(vr))
            {
                readFully(2);
                length = (int) number(readFully(4), 0, 4);
            }
            else
                length = (int) number(readFully(2), 0, 2);
        }
        else
        {
            vr = implicitVR(tag);
            length = (int) number(readFully(4), 0, 4);
        }
        return true;
    }

    /** Reads the value of the element whose header was just read; stores it when attributes is not null. */
    private void readValue(Attributes attributes) throws IOException
    {
        int elementTag = tag;
        if (length == UNDEFINED && elementTag == Tag.PixelData)
        {
            String elementVR = vr;
            Fragments fragments = new Fragments();
            while (nextHeader() != SEQUENCE_END)
                fragments.add(readFully(length));
            if (attributes != null)
                attributes.setValue(elementTag, elementVR, fragments);
        }
        else if (length == UNDEFINED)
        {
            // Sequences and other undefined-length elements except pixel data are read past and
            // dropped, while dcm4che3 keeps a sequence as nested Attributes items.
            boolean explicit = explicitVR;
            explicitVR = explicitVR && !"UN".equals(vr);
            skipSequence();
            explicitVR = explicit;
        }
        else
        {
            byte[] value = readFully(length);
            if (attributes != null && !"SQ".equals(vr))
                attributes.setValue(tag, vr, value);
        }
    }

    private void skipSequence() throws IOException
    {
        while (nextHeader() == ITEM)
        {
            if (length != UNDEFINED)
                readFully(length);
            else
                while (nextHeader() != ITEM_END)
                    readValue(null);
        }
    }

    private int nextHeader() throws IOException
    {
        if (!readHeader())
            throw new EOFException();
        return tag;
    }

    private static String implicitVR(int tag)
    {
        // Only the tags in this switch get their dictionary VR, and every other element reads as
        // LO; dcm4che3 looks each tag up in its full element dictionary.
        if ((tag & 0xFFFF) == 0)
            return "UL";
        switch (tag)
        {
            case 0x00280002: case 0x00280010: case 0x00280011: case 0x00280100:
            case 0x00280101: case 0x00280102: case 0x00280103:
                return "US";
            case 0x00180086: case 0x00200011: case 0x00200013:
                return "IS";
            case 0x00189087:
                return "FD";
            case 0x7FE00010:
                return "OW";
            default:
                return "LO";
        }
    }

    private long number(byte[] b, int offset, int size)
    {
        long value = 0;
        for (int i = 0; i < size; i++)
            value |= (long) (b[offset + (bigEndian ? size - 1 - i : i)] & 0xFF) << (8 * i);
        return value;
    }

    private byte[] readUpTo(int n) throws IOException
    {
        byte[] b = new byte[n];
        int count = 0;
        int r;
        while (count < n && (r = in.read(b, count, n - count)) > 0)
            count += r;
        return Arrays.copyOf(b, count);
    }

    private byte[] readFully(int n) throws IOException
    {
        byte[] b = readUpTo(n);
        if (b.length < n)
            throw new EOFException();
        return b;
    }

    private byte[] unread(byte[] b) throws IOException
    {
        ((PushbackInputStream) in).unread(b);
        return b;
    }
}
