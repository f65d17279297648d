// Stand-in for the PhotoView bundled in the MeChat SDK: Chris Banes' PhotoView 1.2.4 (uk.co.senab.photoview) under the SDK's name.
package com.mechat.photoview;

public class PhotoViewAttacher {
	/** onPhotoTap(View view, float x, float y): a tap on the photo, x and y as fractions of it. */
	public interface OnPhotoTapListener extends uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener {
	}
}
