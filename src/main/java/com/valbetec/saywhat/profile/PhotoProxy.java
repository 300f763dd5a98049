/*
 * Holds a photo file path and decodes the Bitmap from it on the first getPhoto() call, caching the
 * result until recycle().
 */
package com.valbetec.saywhat.profile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Photo Proxy is meant for lazy-loading an photo.
 *
 */
class PhotoProxy {
	
	private String mPhotoPath;
	
	private Bitmap mPhoto;
	
	PhotoProxy(final String path) {
		mPhotoPath = path;
	}
	
	Bitmap getPhoto() {
		if(mPhoto==null) {
			// BitmapFactory.decodeFile returns null for a missing or undecodable file, so each
			// later call tries again.
			mPhoto = BitmapFactory.decodeFile(mPhotoPath);
		}
		
		return mPhoto;
	}
	
	String getPhotoPath() {
		return mPhotoPath;
	}
	
	void recycle() {
		mPhotoPath=null;
		
		if(mPhoto!=null) {
			mPhoto.recycle();
			mPhoto=null;
		}
	}
}
