/*
 * Helpers for series stored as JPEG slices: building hashed slice paths from an archive name,
 * checking whether every file name is Base64, and sorting files by their decoded names.
 */
package com.ixrivan.imaiosecaseviewerandroid.jpeg;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.ixrivan.imaiosecaseviewerandroid.dicom.DICOMFile;
import com.ixrivan.imaiosecaseviewerandroid.utils.Utils;
import com.ixrivan.imaiosecaseviewerandroid.utils.ViewerException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class JPEGHelper {

    private static final String LOG_TAG = "JPEGHelper";

    /**
     * For each i from 0 to sliceCount-1, the base name and a five-digit zero-padded index are
     * formatted, e.g. name case and i=3 give encifn_case-00003.jpg. The Utils.getHashSHA512 result
     * of that name is then prefixed with a fixed folder. The output follows i, and sliceCount 0
     * gives an empty list.
     */
    public static List<String> orderJPEGFilesSHA512(String filePath, int sliceCount) throws ViewerException {
        List<String> resultList = new ArrayList<>();
        String fileName = Utils.getLastBitFromPath(filePath);
        fileName = Utils.removeExtFromFile(fileName, ".zip");
        for (int i = 0; i < sliceCount; i++) {
            String fileFormat = "encifn_%s-%05d.jpg";
            String tmpFile = String.format(fileFormat, fileName, i);

            String fileUrl = "imaiosimages/"+ Utils.getHashSHA512(tmpFile);
            resultList.add(fileUrl);
        }
        return resultList;
    }

    /**
     * An empty list returns true.
     */
    public static boolean areFilesBase64(List<DICOMFile> dicomFiles){
        for (DICOMFile dicomFile : dicomFiles) {
            if(!Utils.isStringBase64(dicomFile.fileName)){
                return false;
            }
        }
        return true;
    }

    /**
     * Sorts in place and returns the same list; below API 24, where List.sort is unavailable, it
     * comes back unsorted. The comparator also sets each file's instanceNumber from the first
     * number in its decoded name. It orders by plain string comparison, so img10 sorts before
     * img9.
     */
    public static List<DICOMFile> orderJPEGFilesBASE64(List<DICOMFile> dicomFiles){
        // Sort files from base64 filename
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dicomFiles.sort(new Comparator<DICOMFile>() {
                @Override
                public int compare(DICOMFile o1, DICOMFile o2) {
                    try {
                        byte[] decodedBytes1 = Base64.decode(o1.fileName, Base64.DEFAULT);
                        byte[] decodedBytes2 = Base64.decode(o2.fileName, Base64.DEFAULT);

                        String filename1;
                        String filename2;

                        filename1 = new String(decodedBytes1, "UTF-8");
                        filename2 = new String(decodedBytes2, "UTF-8");

                        o1.instanceNumber = Utils.getFirstNumberFromString(filename1);
                        o2.instanceNumber = Utils.getFirstNumberFromString(filename2);

                        return filename1.compareTo(filename2);
                    }catch (UnsupportedEncodingException e){
                        Log.e(LOG_TAG, e.getMessage());
                    }
                    return 0;
                }
            });
        }

        return dicomFiles;
    }

}
