/*
 * Describes a downloadable game and checks its local state: where the APK goes, whether its
 * package is installed, which download id is recorded for it, and whether the file on disk is
 * complete. Download ids live in the mGameDownloads map of ApplicationBean, keyed by gameid;
 * getDownloadingId reads that map, and delDownloadingId removes the entry and saves to disk.
 * isDownloaded compares the file length with size first and computes the MD5 only on a match, so a
 * partial file is rejected without hashing.
 */
package com.dk.bean;

import android.content.Context;

import com.peldenix.bean.AbsJsonBean;
import com.peldenix.bean.annotation.AdfJsonColumn;
import com.dk.util.AppEnv;
import com.dk.util.Util;
import com.torsavio.util.MUtil;

import java.io.File;

public class GameInfo extends AbsJsonBean{

	public GameInfo(String mJson) {
		super(mJson);
	}
	
    @AdfJsonColumn
    public String gameid;
    @AdfJsonColumn
    public String name;
    @AdfJsonColumn
    public String logo;
    @AdfJsonColumn
    public String intro;
    @AdfJsonColumn(name = "class")
    public String cls;
    @AdfJsonColumn(name = "package")
    public String pkg;
    @AdfJsonColumn
    public String version;
    @AdfJsonColumn
    public String note;
    @AdfJsonColumn
    public long size;
    @AdfJsonColumn
    public String md5;
    @AdfJsonColumn
    public String url;

    /**
     * progress has no AdfJsonColumn annotation, unlike its neighbours, and starts at 0.
     */
    public int progress;
    
    @AdfJsonColumn
    public String isforce;
	
	public File getDownloadDstFile(){
		return getDownloadDstFile(gameid);
	}
	
	public static File getDownloadDstFile(String gid){
		// The file is named after the game id, so id 42 gives 42.apk in the game download
		// directory; a null id gives null.apk.
		return new File(AppEnv.appGameDownloadDir(), gid + ".apk");
	}
	
	public String isInstalled(Context ctx){
		return Util.isPackageInstalled(pkg, ctx);
	}
	
	/**
	 * 根据游戏ID获取下载返回的downloadid
	 * @param ctx
	 * @return
	 */
	public long getDownloadingId(Context ctx){
		ApplicationBean appBean = ApplicationBean.newInstance(ctx);
		String downloadId = appBean.mGameDownloads.get(gameid);
		if(downloadId != null){
			try{
				// A stored id that isn't a number is ignored, and 0 is returned just as when no id
				// is stored.
				return Long.parseLong(downloadId);
			}catch(Exception e){
				
			}
		}
		return 0;
	}
	
	/**
	 * 在下载完成后，删除相应的映射
	 * @param ctx
	 */
	public long delDownloadingId(Context ctx){
		ApplicationBean appBean = ApplicationBean.newInstance(ctx);
		appBean.mGameDownloads.remove(gameid);
		appBean.saveToDisk(ctx);
		return 0;
	}
    
    public boolean isDownloaded(){
		File dstFile = getDownloadDstFile();
		boolean isFileExist = dstFile.exists();
		boolean isFileLengthMatched = false;
		if(isFileExist){
			isFileLengthMatched = dstFile.length() == size;
			if(isFileLengthMatched){
				try {
					String fileMd5 = MUtil.getFileMD5String(dstFile);
					if(fileMd5 != null){
						return fileMd5.equalsIgnoreCase(md5);
					}
				} catch (Exception e) {
					e.printStackTrace();					
				}
			}
		}
		return false;
	}

}
