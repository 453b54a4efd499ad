// Replacement for rii-mango's JPEG lossless decoder (not served by Maven Central), written for this project.
package edu.uthscsa.ric.volume.formats.jpeg;

import java.io.IOException;

/**
 * Decoder for lossless Huffman JPEG (process 14, ITU T.81 annex H), as found in one fragment of
 * DICOM transfer syntaxes 1.2.840.10008.1.2.4.57 and .70. Predictors 1 to 7, point transform and
 * restart intervals are handled. Samples come out unsigned, row-major, one array per component.
 */
public class JPEGLosslessDecoder {

    private final byte[] data;
    private int pos;
    private int bitBuffer;
    private int bitCount;
    private final int[][] maxCode = new int[4][];
    private final int[][] minCode = new int[4][];
    private final int[][] valPtr = new int[4][];
    private final int[][] huffVal = new int[4][];
    private int restartInterval;
    private int precision;
    private int width;
    private int height;
    private int[] componentIds;
    private int[][] output;

    /**
     * @param jpegStream the JPEG stream, from SOI to EOI
     */
    public JPEGLosslessDecoder(byte[] jpegStream) {
        this.data = jpegStream;
    }

    /**
     * Decode the stream.
     * @return one array of width * height samples per frame component
     * @throws IOException if the stream is not a lossless JPEG that can be decoded
     */
    public int[][] decode() throws IOException {
        if (readByte() != 0xFF || readByte() != 0xD8) {
            throw new IOException("Not a JPEG stream");
        }
        while (true) {
            int marker = readMarker();
            if (marker == 0xD9) {
                if (output == null) {
                    throw new IOException("No image in JPEG stream");
                }
                return output;
            }
            int start = pos;
            int end = start + readShort();
            if (marker == 0xC4) {
                readHuffmanTables(end);
            } else if (marker == 0xDD) {
                restartInterval = readShort();
            } else if (marker == 0xC3) {
                readFrame();
            } else if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC8 && marker != 0xCC) {
                throw new IOException("Unsupported JPEG process, SOF marker 0x" + Integer.toHexString(marker));
            } else if (marker == 0xDA) {
                decodeScan();
                continue;
            }
            pos = end;
        }
    }

    private void readHuffmanTables(int end) throws IOException {
        while (pos < end) {
            int table = readByte() & 0x0F;
            int[] bits = new int[16];
            int count = 0;
            for (int i = 0; i < 16; i++) {
                bits[i] = readByte();
                count += bits[i];
            }
            huffVal[table] = new int[count];
            for (int i = 0; i < count; i++) {
                huffVal[table][i] = readByte();
            }
            maxCode[table] = new int[17];
            minCode[table] = new int[17];
            valPtr[table] = new int[17];
            int code = 0;
            int k = 0;
            for (int l = 1; l <= 16; l++) {
                valPtr[table][l] = k;
                minCode[table][l] = code;
                code += bits[l - 1];
                k += bits[l - 1];
                maxCode[table][l] = bits[l - 1] > 0 ? code - 1 : -1;
                code <<= 1;
            }
        }
    }

    private void readFrame() throws IOException {
        precision = readByte();
        height = readShort();
        width = readShort();
        int components = readByte();
        componentIds = new int[components];
        for (int i = 0; i < components; i++) {
            componentIds[i] = readByte();
            readByte();
            readByte();
        }
        output = new int[components][width * height];
    }

    private void decodeScan() throws IOException {
        if (output == null) {
            throw new IOException("Scan before frame header");
        }
        ScanComponent[] scanComponents = new ScanComponent[readByte()];
        int[] index = new int[scanComponents.length];
        for (int i = 0; i < scanComponents.length; i++) {
            scanComponents[i] = new ScanComponent();
            scanComponents[i].setScanCompSel(readByte());
            int tables = readByte();
            scanComponents[i].setDcTabSel(tables >> 4);
            scanComponents[i].setAcTabSel(tables & 0x0F);
            index[i] = -1;
            for (int c = 0; c < componentIds.length; c++) {
                if (componentIds[c] == scanComponents[i].getScanCompSel()) {
                    index[i] = c;
                }
            }
            if (index[i] < 0 || huffVal[scanComponents[i].getDcTabSel()] == null) {
                throw new IOException("Bad scan component");
            }
        }
        int predictor = readByte();
        readByte();
        int pointTransform = readByte() & 0x0F;
        int mask = (1 << precision) - 1;
        bitCount = 0;
        int intervalStart = 0;
        for (int i = 0; i < width * height; i++) {
            if (restartInterval > 0 && i > intervalStart && (i - intervalStart) % restartInterval == 0) {
                bitCount = 0;
                int marker = readMarker();
                if (marker < 0xD0 || marker > 0xD7) {
                    throw new IOException("Missing restart marker");
                }
                intervalStart = i;
            }
            int row = i / width;
            int col = i % width;
            for (int c = 0; c < scanComponents.length; c++) {
                int[] samples = output[index[c]];
                int prediction;
                if (i == intervalStart) {
                    prediction = 1 << (precision - pointTransform - 1);
                } else if (row == intervalStart / width) {
                    prediction = samples[i - 1];
                } else if (col == 0) {
                    prediction = samples[i - width];
                } else {
                    prediction = predict(predictor, samples[i - 1], samples[i - width], samples[i - width - 1]);
                }
                samples[i] = (prediction + readDifference(scanComponents[c].getDcTabSel())) & mask;
            }
        }
        bitCount = 0;
        for (int c = 0; c < scanComponents.length; c++) {
            int[] samples = output[index[c]];
            for (int i = 0; i < samples.length; i++) {
                samples[i] <<= pointTransform;
            }
        }
    }

    private static int predict(int predictor, int ra, int rb, int rc) throws IOException {
        switch (predictor) {
            case 1: return ra;
            case 2: return rb;
            case 3: return rc;
            case 4: return ra + rb - rc;
            case 5: return ra + ((rb - rc) >> 1);
            case 6: return rb + ((ra - rc) >> 1);
            case 7: return (ra + rb) / 2;
            default: throw new IOException("Unsupported predictor " + predictor);
        }
    }

    private int readDifference(int table) throws IOException {
        int code = readBit();
        int length = 1;
        while (code > maxCode[table][length]) {
            if (++length > 16) {
                throw new IOException("Bad Huffman code");
            }
            code = (code << 1) | readBit();
        }
        int ssss = huffVal[table][valPtr[table][length] + code - minCode[table][length]];
        if (ssss == 0) {
            return 0;
        }
        if (ssss == 16) {
            return 32768;
        }
        int bits = 0;
        for (int i = 0; i < ssss; i++) {
            bits = (bits << 1) | readBit();
        }
        return bits < (1 << (ssss - 1)) ? bits - (1 << ssss) + 1 : bits;
    }

    private int readBit() throws IOException {
        if (bitCount == 0) {
            bitBuffer = readByte();
            if (bitBuffer == 0xFF) {
                if (readByte() != 0) {
                    throw new IOException("Marker inside entropy-coded data");
                }
            }
            bitCount = 8;
        }
        bitCount--;
        return (bitBuffer >> bitCount) & 1;
    }

    private int readMarker() throws IOException {
        if (readByte() != 0xFF) {
            throw new IOException("Marker expected at " + (pos - 1));
        }
        int marker = readByte();
        while (marker == 0xFF) {
            marker = readByte();
        }
        return marker;
    }

    private int readShort() throws IOException {
        return (readByte() << 8) | readByte();
    }

    private int readByte() throws IOException {
        if (pos >= data.length) {
            throw new IOException("Unexpected end of JPEG stream");
        }
        return data[pos++] & 0xFF;
    }
}
