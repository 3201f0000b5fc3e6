/*
 * Wraps a list of image byte arrays, fixing its count at construction, and returns null for an
 * index at or past that count.
 */
package com.garvabex.unityide.models;

import java.util.List;

public class PhotoList {
    List<byte[]> photoDatas = null;
    int photoNum = 0;

    public PhotoList(List<byte[]> photos){
        photoDatas = photos;
        // Size is read once here, so later changes to the list are not reflected.
        photoNum = photoDatas.size();
    }

    public byte[] getPhotoAt(int i){
        if(photoNum > i){
            return photoDatas.get(i);
        }

        return  null;
    }

    public int getPhotoNum(){
        return photoNum;
    }
}
