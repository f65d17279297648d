/*
 * Base for JSON response beans. Every subclass inherits the ret status and tip message fields, a
 * success check, fallback text helpers, and Java-serialization save and load to app-private files.
 * Subclasses hand the response text to the parent constructor.
 */
package com.dk.bean;

import android.content.Context;
import android.text.TextUtils;

import com.peldenix.bean.AbsJsonBean;
import com.peldenix.bean.annotation.AdfJsonColumn;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.List;

public class BaseBean extends AbsJsonBean
{
	@AdfJsonColumn
    public String ret;

	@AdfJsonColumn
    public String tip;

    public BaseBean() {
        super();
    }

    public BaseBean(String json) {
        super(json);
    }

    public boolean isResultSuccess()
    {
    	// Success means ret equals "succ" in any letter case, so "SUCC" passes while a null ret
    	// fails.
    	return ret != null && ret.equalsIgnoreCase("succ");
    }
    
    public String getShowTip()
    {
    	return readableString(tip, "网络连接失败");
    }
    
    public String getShowTip(String lackTip)
    {
    	return readableString(tip, lackTip);
    }
    
    public String readableString(String str, String defaultT)
    {
    	return TextUtils.isEmpty(str) ? defaultT : str;
    }
    
    @SuppressWarnings("rawtypes")
	public static void appendList(List targetList, List sourceList)
    {
    	// A null list on either side makes this a no-op. Otherwise items are appended in source
    	// order.
    	if(targetList == null || sourceList == null)return;
    	
    	for(int i = 0;i < sourceList.size(); i++)
    	{
    		targetList.add(sourceList.get(i));
    	}
    }
    
    public void saveToFile(Context context, String filename)
    {
    	FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		
		try {
			// MODE_PRIVATE replaces any existing file of that name.
			fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(this);
			// Closing the object stream also closes fos, so the later closes have no further
			// effect.
			oos.close();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(fos != null)
			{
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    /**
     * Returns null when the file is missing or unreadable or its class cannot be found, so callers
     * must check for null before casting the result.
     */
    public static Object loadFromFile(Context context, String filename)
    {
		Object obj = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		
		try {
			fis = context.openFileInput(filename);
			ois = new ObjectInputStream(fis);
			obj = ois.readObject();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if(fis != null)
			{
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(ois != null)
			{
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return obj;
    }
}
