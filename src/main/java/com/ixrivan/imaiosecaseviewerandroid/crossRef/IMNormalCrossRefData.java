package com.ixrivan.imaiosecaseviewerandroid.crossRef;

/**
 * Cross-reference line of another file on this image: a point and a direction in plane mm, the
 * colour resource of the other cell (-1 when none) and this image's pixel spacing.
 */
public class IMNormalCrossRefData extends CrossRefData {

    public CustomPoint point;
    public Vector2 line;
    public int colorId;
    public Vector2 pixelSpacing;
    public int serieId;

    public IMNormalCrossRefData(CustomPoint point, Vector2 line, Integer colorId, Vector2 pixelSpacing, int serieId) {
        this.point = point;
        this.line = line;
        this.colorId = colorId == null ? -1 : colorId;
        this.pixelSpacing = pixelSpacing;
        this.serieId = serieId;
    }
}
