/*
 * Caches OpenGL texture ids per pair of GL context and bitmap in one process-wide,
 * insertion-ordered map, reached through getInstance. loadBitmap binds and returns a cached id, or
 * uploads the bitmap through HiAnimationUtility.loadTexture and records the new id. Before an
 * upload, if that context already holds sizeLimit entries, unlocked entries are deleted starting
 * from the oldest. Locked entries survive eviction, and lockBitmap and unlockBitmap toggle that
 * flag. reset empties the map without deleting any GL textures.
 */
package com.selnelor.android.hianilib;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.microedition.khronos.opengles.GL10;

public class HiGLTextureLoader extends LinkedHashMap<GLBm,BmValue>{
    private static final String TAG = "HiGLTextureLoader";

    private static HiGLTextureLoader instance = null;

    private GL10 glContext = null;
    /**
     * Per-context limit checked by loadBitmap. removeOldestTexture instead compares it against the
     * size of the whole map.
     */
    private int sizeLimit  = 12;

    private HiGLTextureLoader(){}

    public static HiGLTextureLoader getInstance() {
        if(instance==null){
            instance = new HiGLTextureLoader();
        }
        return instance;
    }

    public void reset() {
        clear();
    }

    /**
     * Counts only entries for the given context, unlike the inherited size(), which counts all of
     * them.
     */
    private int size(GL10 gl) {
        int count = 0;
        for (GLBm key : keySet()) {
            if (key.gl == gl) {
                count++;
            }
        }
        return count;
    }

    /**
     * Walks keys in insertion order and collects unlocked ones until the remaining count falls
     * below sizeLimit. With 12 entries and a limit of 12, one unlocked key is collected, leaving
     * 11. Deletion is done in a second loop, because removing through the map while iterating
     * keySet would throw ConcurrentModificationException.
     */
    private void removeOldestTexture() {
        int size = size();
        ArrayList<GLBm> removes = new ArrayList<GLBm>();

        for (GLBm key : keySet()) {
            BmValue lockValue = get(key);

            if (!lockValue.locked) {
                size--;
                removes.add(key);
            }
            if (size < sizeLimit) {
                break;
            }
        }

        for (int i=0;i<removes.size();i++) {
            GLBm key = removes.get(i);
            BmValue value = get(key);
            if (value != null) {
                int[] textures = new int[1];
                textures[0] = value.id;
                ALog.i(TAG, "20150202 remove gl="+key.gl+" bm="+key.bm+" tid="+value.id+" lock="+value.locked);
                key.gl.glDeleteTextures(1,textures,0);
                remove(key);
            }
        }
    }

    public int lockBitmap(GL10 gl, Bitmap bm) {
        GLBm key = new GLBm(gl, bm);

        BmValue value = get(key);
        // Only an existing unlocked entry changes. A bitmap that is not cached is not loaded here,
        // and the return value is always 0.
        if(value!=null && !value.locked){
            ALog.i(TAG,"20150131 loadTexture gl lockBitmap id="+value.id);
            // The value is replaced rather than modified. put on an existing key keeps its
            // insertion position, so locking does not make an entry look newer to eviction.
            value = new BmValue(value.id,true);
            put(key,value);
        }

        return 0;
    }

    public int unlockBitmap(GL10 gl, Bitmap bm){
        GLBm key = new GLBm(gl, bm);

        BmValue value = get(key);
        if(value!=null && value.locked){
            ALog.i(TAG,"20150131 loadTexture gl unlockBitmap id="+value.id);
            value = new BmValue(value.id,false);
            put(key,value);
        }

        return 0;
    }

    public int loadBitmap(GL10 gl, Bitmap bm){
        return loadBitmap(gl, bm, false);
    }

    public synchronized int loadBitmap(GL10 gl, Bitmap bm, boolean lock){
        ALog.i(TAG,"20150131 load new gl ="+gl+" new bm ="+bm+" lock="+lock);

        int textureid = -1;
        GLBm key = new GLBm(gl, bm);

        BmValue value = get(key);
        if(value!=null){
            textureid = value.id;
            ALog.i(TAG,"found key:"+key+" value:"+textureid);
        }else{
            ALog.i(TAG,"not found key:"+key);
        }

        // Only a found entry with a non-negative id takes the cached path.
        if(textureid >=0){

            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureid);

            // A cache hit can gain a lock here but never lose one. Passing false leaves an
            // existing lock in place.
            if(lock) {
                if (!value.locked) {
                    put(key, new BmValue(textureid, lock));
                }
            }

            return textureid;
        }else {
            int size_on_gl = size(gl);
            // Counts only this context's entries, so with a limit of 12 the upload that would add
            // a 13th entry for this context triggers eviction first.
            if( size_on_gl + 1 > sizeLimit) {
                removeOldestTexture();
            }

            int id = HiAnimationUtility.loadTexture(gl, bm);
            // Drops any older entry on this GL holding the id just returned. Otherwise two bitmaps
            // would map to one texture.
            removeDUPId(gl, id);
            put(key, new BmValue(id, lock));
            ALog.i(TAG,"20150202 add new "+key+" tid="+id+" lock="+lock);

            return id;
        }
    }

    /**
     * Uses the iterator's remove so entries can be dropped during the walk. The GL texture is not
     * deleted, because the id now belongs to the bitmap just uploaded.
     */
    private void removeDUPId(GL10 gl, int id){
        Iterator<GLBm> iterator = keySet().iterator();
        while (iterator.hasNext()) {
            GLBm key = iterator.next();
            BmValue value = get(key);
            if(key.gl == gl && value.id == id){
                iterator.remove();
            }
        }
    }
}
