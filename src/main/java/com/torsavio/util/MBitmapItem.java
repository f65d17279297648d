/*
 * Holds one pending image load: the target view, cache key, url and an error drawable id, where -1
 * means none. setImg runs on the main thread from the cache manager's handler and shows the cached
 * bitmap, or else the error image, fading each in from 30% to full opacity over 200 ms.
 */
package com.torsavio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.Serializable;

public class MBitmapItem implements Serializable{

    private static final long serialVersionUID = 1L;
    public String mKey = "";
    public int mErrorBitmapId = -1;
    public ImageView mImg;
    public String mUrl;
    
    public MBitmapItem(ImageView mImg, String key,String url,int mErrorBitmapId) {
        this.mImg = mImg;
        this.mKey = key;
        this.mErrorBitmapId = mErrorBitmapId;
        this.mUrl = url;
    }

    public void setImg(Context mContext,MBitmapCacheManager mManager) {
        if(mImg != null){
            Bitmap bitmap = mManager.getBitmap(mKey);
            if(bitmap != null&&!bitmap.isRecycled()){
                mImg.startAnimation(MAnimUtil.getInstant(mContext).getApaleAnim(0.3f, 1.0f, 200));
                mImg.setImageBitmap(bitmap);
            }else{
                // With no bitmap and no error id, the view keeps whatever it showed before.
                if(mErrorBitmapId != -1){
                    mImg.startAnimation(MAnimUtil.getInstant(mContext).getApaleAnim(0.3f, 1.0f, 200));
                    mImg.setImageResource(mErrorBitmapId);
                }
            }
        }
    }

}
