/*
 * Reads DICOM test files from the /dicom resources with DicomInputStream. open() skips the
 * 128-byte preamble, checks the "DICM" magic and wraps what remains; it can also reach into a zip
 * when given a 1-based entry number, and the JPEG decoder test reuses it. The tests check the
 * transfer syntax, attributes read through the dictionary in implicit VR, that attributes inside
 * sequence items stay out of the top-level dataset, and that encapsulated pixel data is kept as
 * fragments.
 */
package org.dcm4che3.io;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.junit.Test;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class DicomInputStreamTest
{
    /** Opens /dicom/resource (its entry-th file when entry > 0) past the preamble and "DICM", as DICOMHelper does. */
    public static DicomInputStream open(String resource, int entry) throws IOException
    {
        // getResourceAsStream gives null for a missing resource, so a wrong name fails at the
        // first read, not here.
        InputStream in = DicomInputStreamTest.class.getResourceAsStream("/dicom/" + resource);
        if (entry > 0)
        {
            ZipInputStream zip = new ZipInputStream(in);
            // Calling getNextEntry entry times leaves the zip stream on the entry-th entry, so 1
            // means the first one.
            for (int i = 0; i < entry; i++)
                zip.getNextEntry();
            in = zip;
        }
        byte[] magic = new byte[4];
        in.skip(128);
        new DataInputStream(in).readFully(magic);
        assertEquals("DICM", new String(magic, StandardCharsets.US_ASCII));
        // The stream handed back starts right after the magic, at the file meta information.
        return new DicomInputStream(in);
    }

    @Test
    public void readsImplicitVRWithDictionary() throws IOException
    {
        DicomInputStream dis = open("mpr.zip", 7);
        Attributes attributes = dis.readDataset(-1, -1);
        // This UID is Implicit VR Little Endian, so each element's VR must come from the
        // dictionary.
        assertEquals("1.2.840.10008.1.2", dis.getTransferSyntax());
        assertEquals("64", attributes.getString(Tag.Rows));
        assertEquals(7, attributes.getInt(Tag.InstanceNumber, 1));
        // Decimal strings stay as raw bytes: "2.5\2.5" has 7 characters and is padded with a space
        // to an even length of 8.
        assertArrayEquals("2.5\\2.5 ".getBytes(StandardCharsets.US_ASCII), (byte[]) attributes.getValue(Tag.PixelSpacing));
        // The default is returned here, not a parsed number.
        assertEquals(-1, attributes.getInt(Tag.PatientID, -1));
    }

    @Test
    public void walksNestedSequencesToPixelData() throws IOException
    {
        Attributes attributes = open("seq.dcm", 0).readDataset(-1, -1);
        // 64 × 64 samples at 2 bytes each gives 8192 bytes.
        assertEquals(64 * 64 * 2, ((byte[]) attributes.getValue(Tag.PixelData)).length);
        assertEquals("Test^Seq", attributes.getString(Tag.PatientName));
        // Referenced SOP Class / Instance UID and (0008,1199) only occur inside items of (0008,1140)
        assertNull(attributes.getValue(0x00081150));
        assertNull(attributes.getValue(0x00081155));
        assertNull(attributes.getValue(0x00081199));
    }

    @Test
    public void keepsEncapsulatedPixelDataAsFragments() throws IOException
    {
        DicomInputStream dis = open("jll.zip", 1);
        Attributes attributes = dis.readDataset(-1, -1);
        // This UID is JPEG Lossless, first-order prediction, the syntax of the jll.zip slices.
        assertEquals("1.2.840.10008.1.2.4.70", dis.getTransferSyntax());
        Fragments fragments = (Fragments) attributes.getValue(Tag.PixelData);
        assertEquals(2, fragments.size());
        // The first fragment is a 4-byte offset table whose bytes are all zero.
        assertArrayEquals(new byte[4], (byte[]) fragments.get(0));
        byte[] jpeg = (byte[]) fragments.get(1);
        // 0xFFD8 is the JPEG start-of-image marker, so fragment 1 is the compressed frame itself.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        assertEquals("40", attributes.getString(Tag.WindowCenter));
    }
}
