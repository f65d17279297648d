// Stand-in for the PhotoView bundled in the MeChat SDK: Chris Banes' PhotoView 1.2.4 (uk.co.senab.photoview) under the SDK's name.
package com.mechat.photoview;

import android.content.Context;

public class PhotoView extends uk.co.senab.photoview.PhotoView {

	public PhotoView(Context context) {
		super(context);
	}
}
