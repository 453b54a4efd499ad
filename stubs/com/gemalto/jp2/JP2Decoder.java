// Stand-in for JP2ForAndroid's JP2Decoder, written for this project. The viewer does not support
// JPEG 2000 (DICOMHelper.parseInputStream throws for it before any decoding), so nothing is decoded.
package com.gemalto.jp2;

import android.graphics.Bitmap;

public class JP2Decoder
{
    public JP2Decoder(byte[] data)
    {
    }

    public Bitmap decode()
    {
        return null;
    }
}
