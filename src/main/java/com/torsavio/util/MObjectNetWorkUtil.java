/*
 * Turns POST responses into Java objects by reflection and delivers them to listeners, either
 * synchronously or through a task and a Handler. The response text comes from submitPostData or
 * submitPostDataWithRsa, which are called but not defined here. The text is parsed with org.json
 * and mapped onto the public fields of a given class, recursing into nested objects, arrays and
 * lists. The asynchronous overloads wrap each request in a DataRunnable and give it to
 * MThreadManager. When the request finishes, the result is posted to mHandler, so onEnd runs on
 * the thread whose Looper the handler was bound to. getCInstant must therefore have run before any
 * asynchronous call.
 */
package com.torsavio.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MObjectNetWorkUtil extends MNetWorkUtil {

    /**
     * Shared instance created lazily by getCInstant; the null check is not synchronized.
     */
    static MObjectNetWorkUtil cNetWorkUtil = null;

    /**
     * Builds the singleton on the first call, then ensures its Handler exists. The no-argument
     * Handler binds to the calling thread's Looper, so the first call decides which thread
     * listeners run on.
     */
    public static MObjectNetWorkUtil getCInstant() {
        if (cNetWorkUtil == null) {
            cNetWorkUtil = new MObjectNetWorkUtil();
        }
        return cNetWorkUtil.createHandler();
    }

    /**
     * Synchronous path used by DataRunnable for TYPE_NOR. It returns null if the request result
     * cannot be parsed or mapped, because the exception is only printed.
     */
    protected Object submitObjectPostData(String path,
                                          HashMap<String, String> params, Class<?> cls) {
        String result = submitPostData(path, params);
        Object object = null;
        try {
            object = convertStrToObject(result, cls);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Same as the plain variant, but the response text comes from the parent's RSA request using
     * public_key and field.
     */
    protected Object submitObjectPostDataWithRsa(String path,
                                                 HashMap<String, String> params, String public_key,
                                                 String field, Class<?> cls) {
        String result = super.submitPostDataWithRsa(path, params, public_key,
                field);
        Object object = null;
        try {
            object = convertStrToObject(result, cls);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Chooses the shape from the first JSON value. An object becomes one instance of cls, and an
     * array becomes an ArrayList of cls instances. Any other value, such as a bare string or
     * number, throws, and the caller turns that into null.
     */
    private Object convertStrToObject(String result, Class<?> cls)
            throws Exception {
        Object obj = new JSONTokener(result).nextValue();
        Object object = null;
        if (obj instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) obj;// 转换成json对象
            object = convert(jsonObject, cls);
        } else if(obj instanceof JSONArray){
            JSONArray jsonArray = (JSONArray) obj;
            object = jsonArrayToHolder(jsonArray, cls);
        } else {
            throw new Exception("the response content can't convert to jsonobject or jsonarray");
        }
        return object;
    }

    // json类型转ArrayList
    private Object jsonArrayToHolder(JSONArray jsonArray, Class<?> cls)
            throws JSONException {
        // Always builds an ArrayList. Every element must be a JSON object, otherwise getJSONObject
        // throws and the whole conversion fails.
        ArrayList<Object> objects = new ArrayList<Object>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            objects.add(convert(object, cls));
        }
        return objects;
    }

    // json类型转数组
    private Object jsonArrayToArray(JSONArray jsonArray, Class<?> cls) throws JSONException {
        // The array is created with the element class so it can be assigned to the field. The cast
        // to Object[] requires cls to be a reference type.
        Object[] objects = (Object[]) Array.newInstance(
                cls, jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            objects[i] = convert(object, cls);
        }
        return objects;
    }

    /**
     * Returns the first type argument of a parameterized field type, for example Item for
     * List<Item>. It returns null for a raw List; convert then fails on each element and returns
     * null for it.
     */
    private Class<?> getClassFromField(Field f) {
        Type fc = f.getGenericType(); // 关键的地方，如果是List类型，得到其Generic的类型
        Class<?> par = null;
        if (fc == null) {

        } else {
            if (fc instanceof ParameterizedType) // 【3】如果是泛型参数的类型
            {
                ParameterizedType pt = (ParameterizedType) fc;
                par = (Class<?>) pt.getActualTypeArguments()[0]; // 【7】 得到泛型里的class类型对象。
            }
        }
        return par;
    }

    /**
     * Fills only public fields, including inherited ones, that have a same-named key. Fields
     * without a key keep their defaults, and cls needs a public no-argument constructor. A failing
     * array, list or child-object field is skipped. A failing scalar read aborts the whole object
     * and returns null.
     */
    public Object convert(JSONObject jsonObject, Class<?> cls) {
        Object object = null;
        try {
            object = cls.newInstance();
            Field[] fields = cls.getFields();
            for (Field f : fields) {
                if (jsonObject.has(f.getName())) {
                    Object realObj = null;
                    f.setAccessible(true);
                    // Array fields are checked first because their element type comes from
                    // getComponentType rather than from generics.
                    if (f.getType().isArray()) {
                        // 数组
                        try {
                            JSONArray jsonArray = jsonObject
                                    .getJSONArray(f.getName());
                            realObj = jsonArrayToArray(jsonArray, f.getType()
                                    .getComponentType());
                            f.set(object, realObj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    // The element class for list fields comes from the generic declaration via
                    // getClassFromField.
                    if (ArrayList.class == f.getType() || List.class == f.getType()
                            || LinkedList.class == f.getType()) {
                        try {
                            JSONArray jsonArray = jsonObject
                                    .getJSONArray(f.getName());
                            realObj = jsonArrayToHolder(jsonArray, getClassFromField(f));
                            f.set(object, realObj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        continue;
                    } else if (boolean.class == f.getType()
                            || Boolean.class == f.getType()) {
                        // boolean 类型
                        realObj = jsonObject.getBoolean(f.getName());
                    } else if (long.class == f.getType()
                            || Long.class == f.getType()) {
                        // long 类型
                        realObj = jsonObject.getLong(f.getName());
                    } else if (int.class == f.getType()
                            || Integer.class == f.getType()) {
                        // int 类型
                        realObj = jsonObject.getInt(f.getName());
                    } else if (double.class == f.getType()
                            || Double.class == f.getType()) {
                        // double 类型
                        realObj = jsonObject.getDouble(f.getName());
                    } else if (String.class == f.getType()) {
                        // string 类型
                        realObj = jsonObject.getString(f.getName());
                    } else if (byte.class == f.getType()
                            || Byte.class == f.getType()) {
                        // byte 类型
                        String tmp = jsonObject.getString(f.getName());
                        // Byte, float and char are read as strings and parsed. A JSON number 1.5
                        // arrives as "1.5" and Float.parseFloat gives 1.5f.
                        realObj = Byte.parseByte(tmp);
                    } else if (float.class == f.getType()
                            || Float.class == f.getType()) {
                        // float 类型
                        String tmp = jsonObject.getString(f.getName());
                        realObj = Float.parseFloat(tmp);
                    } else if (char.class == f.getType()) {
                        // char 类型
                        String tmp = jsonObject.getString(f.getName());
                        // Only the first character is kept, so "abc" yields 'a'. An empty string
                        // throws and aborts the whole object.
                        realObj = tmp.charAt(0);
                    } else {
                        // 对象
                        try {
                            JSONObject childObj = jsonObject
                                    .getJSONObject(f.getName());
                            // Recursion for nested objects. If the child cannot be built, convert
                            // returns null, and the null check below leaves the field unset.
                            realObj = convert(childObj, f.getType());
                        } catch (Exception e) {
                            System.err.println("convert child object is fail----"
                                    + f.getName());
                            continue;
                        }
                    }
                    // Guards against a null child object overwriting the field's default value.
                    if(realObj != null){
                        f.set(object, realObj);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return object;
    }

    /**
     * Asynchronous form: the listener later receives the mapped object, or null on failure.
     */
    public void submitObjectPostData(String path,
                                     HashMap<String, String> params, Class<?> cls,
                                     OnDataLoadEndListener listener) {
        MThreadManager.getInstant().run(
                new DataRunnable(path, params, "", "", cls, listener, TYPE_NOR));
    }

    /**
     * Asynchronous RSA form, mapped onto cls like the plain one.
     */
    public void submitObjectPostDataWithRsa(String path,
                                            HashMap<String, String> params, String public_key,
                                            String field, Class<?> cls,
                                            OnDataLoadEndListener listener) {
        MThreadManager.getInstant().run(
                new DataRunnable(path, params, public_key, field,
                        cls, listener, TYPE_RSA));
    }

    /**
     * Without a class, TYPE_STR_NOR delivers the raw response string instead of a mapped object.
     */
    public void submitObjectPostData(String path, HashMap<String, String> params,
                                     OnDataLoadEndListener listener) {
        MThreadManager.getInstant().run(
                new DataRunnable(path, params, "", "", null, listener, TYPE_STR_NOR));
    }

    public void submitObjectPostDataWithRsa(String path, HashMap<String, String> params,
                                            String public_key, String field, OnDataLoadEndListener listener) {
        MThreadManager.getInstant().run(
                new DataRunnable(path, params, public_key, field, null, listener, TYPE_STR_RSA));
    }

    /**
     * Created once by createHandler and used by every DataRunnable to return results to the bound
     * thread.
     */
    private Handler mHandler;
    /**
     * Selects which request and conversion path DataRunnable.run takes.
     */
    private static final int TYPE_RSA = 0;
    private static final int TYPE_NOR = 1;
    private static final int TYPE_STR_NOR = 2;
    private static final int TYPE_STR_RSA = 3;

    @SuppressLint("HandlerLeak")
    protected MObjectNetWorkUtil createHandler() {
        if (mHandler == null) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Each message carries one DataItem built in DataRunnable.run.
                    DataItem item = (DataItem) msg.obj;
                    item.exec();
                }
            };
        }
        return cNetWorkUtil;
    }

    /**
     * Pairs one result with its listener so both cross threads in a single message.
     */
    private class DataItem {
        private Object mObject;
        private OnDataLoadEndListener mListener;

        public DataItem(Object object, OnDataLoadEndListener listener) {
            mObject = object;
            mListener = listener;
        }

        public void exec() {
            // A null listener makes the result be dropped silently.
            if (mListener != null) {
                mListener.onEnd(mObject);
            }
        }
    }

    /**
     * Holds one request's arguments. The key and field are empty strings for the non-RSA types,
     * where they are ignored.
     */
    private class DataRunnable implements Runnable {
        private OnDataLoadEndListener mListener;
        private String mPath;
        private HashMap<String, String> mParams;
        private String mPublicKey;
        private String mField;
        private Class<?> mClazz;
        private int mType;

        public DataRunnable(String path, HashMap<String, String> params,
                            String public_key, String field, Class<?> cls,
                            OnDataLoadEndListener listener, int type) {
            this.mListener = listener;
            this.mParams = params;
            this.mPath = path;
            this.mPublicKey = public_key;
            this.mField = field;
            this.mClazz = cls;
            this.mType = type;
        }

        @Override
        public void run() {
            // Object stays null if mType matches none of the four constants, and null is still
            // delivered.
            Object object = null;
            if (mType == TYPE_NOR) {
                object = submitObjectPostData(mPath, mParams, mClazz);
            } else if (mType == TYPE_RSA) {
                object = submitObjectPostDataWithRsa(mPath, mParams, mPublicKey,
                        mField, mClazz);
            } else if (mType == TYPE_STR_NOR) {
                object = submitPostData(mPath, mParams);
            } else if (mType == TYPE_STR_RSA) {
                object = submitPostDataWithRsa(mPath, mParams, mPublicKey, mField);
            }
            DataItem item = new DataItem(object, mListener);
            // Needs mHandler to be set, which getCInstant ensures. Without it this line throws and
            // the listener is never called.
            mHandler.obtainMessage(0, item).sendToTarget();
        }
    }

    /**
     * Receives a mapped object, a List, or a String depending on the overload used, so callers
     * must cast.
     */
    public interface OnDataLoadEndListener {
        public void onEnd(Object object);
    }
}
