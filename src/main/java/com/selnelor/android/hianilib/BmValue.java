package com.selnelor.android.hianilib;

/**
 * HiGLTextureLoader's value: a texture id and whether it is locked against eviction.
 */
public class BmValue {
    public int id;
    public boolean locked;

    public BmValue(int id, boolean locked) {
        this.id = id;
        this.locked = locked;
    }
}
