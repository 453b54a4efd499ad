/*
 * Checks JPEGLosslessDecoder against uncompressed data of the same slices. The pixel data comes
 * from DicomInputStreamTest.open: the native slices from one.zip are turned into 16-bit samples
 * and compared with the decoded output of jll.zip and p7.dcm. A stream cut to half its length must
 * fail with IOException.
 */
package edu.uthscsa.ric.volume.formats.jpeg;

import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStreamTest;
import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;

public class JPEGLosslessDecoderTest {

    /** The native pixel bytes, or fragment 1 of encapsulated pixel data (what DICOMHelper keeps). */
    private static byte[] pixelData(String resource, int entry) throws IOException {
        Object value = DicomInputStreamTest.open(resource, entry).readDataset(-1, -1).getValue(Tag.PixelData);
        // In encapsulated data, fragment 0 is the offset table, and fragment 1 holds the
        // compressed frame.
        return value instanceof Fragments ? (byte[]) ((Fragments) value).get(1) : (byte[]) value;
    }

    private static int[] samples(byte[] littleEndian) {
        int[] samples = new int[littleEndian.length / 2];
        for (int i = 0; i < samples.length; i++) {
            // Reads unsigned little-endian 16-bit samples: the bytes 0x34, 0x12 give 0x1234.
            samples[i] = (littleEndian[2 * i] & 0xFF) | (littleEndian[2 * i + 1] & 0xFF) << 8;
        }
        return samples;
    }

    @Test
    public void decodesSelectionValue1ToTheNativePixels() throws IOException {
        for (int k = 1; k <= 3; k++) {
            // decode() returns an array per component; these single-component slices compare only
            // index 0.
            assertArrayEquals("slice " + k, samples(pixelData("one.zip", k)), new JPEGLosslessDecoder(pixelData("jll.zip", k)).decode()[0]);
        }
    }

    @Test
    public void decodesPredictor7() throws IOException {
        // Predictor 7 must rebuild the same pixels as slice 1 of the native file.
        assertArrayEquals(samples(pixelData("one.zip", 1)), new JPEGLosslessDecoder(pixelData("p7.dcm", 0)).decode()[0]);
    }

    @Test(expected = IOException.class)
    public void truncatedStreamThrows() throws IOException {
        byte[] jpeg = pixelData("jll.zip", 1);
        new JPEGLosslessDecoder(Arrays.copyOf(jpeg, jpeg.length / 2)).decode();
    }
}
