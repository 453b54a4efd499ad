/*
 * Holds one drawable cross-reference: a color resource id and a Path, both replaceable.
 * CrossRefLineView skips any entry whose color id is -1, and getMPRCrossReference sets isMprHor on
 * its constant-y MPR line.
 */
package com.ixrivan.imaiosecaseviewerandroid.crossRef;

import android.graphics.Path;

public class CrossReference {

    private int colorId;
    private Path path;
    public boolean isMprHor;

    public CrossReference(int colorId, Path path){
        this.colorId = colorId;
        this.path = path;
    }

    public int getColorId() {
        return colorId;
    }

    public void setColorId(int colorId) {
        this.colorId = colorId;
    }

    public Path getPath(){
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }
}
