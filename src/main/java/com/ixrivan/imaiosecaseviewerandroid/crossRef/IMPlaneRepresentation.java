package com.ixrivan.imaiosecaseviewerandroid.crossRef;

/**
 * Plane of an image: origin p, in-plane unit directions dh and dv, unit normal dh x dv and the
 * cartesian form {n.x, n.y, n.z, d} of n.X + d = 0.
 */
public class IMPlaneRepresentation {

    public Vector3 p;
    public Vector3 dh;
    public Vector3 dv;
    public Vector3 normal;
    public float[] cartesian;

    public IMPlaneRepresentation(Vector3 p, Vector3 dh, Vector3 dv) {
        this.p = p;
        this.dh = dh;
        this.dv = dv;
        this.normal = dh.cross(dv).normalized();
        float d = -(normal.x * p.x + normal.y * p.y + normal.z * p.z);
        this.cartesian = new float[]{normal.x, normal.y, normal.z, d};
    }
}
