/*
 * Binds JSON to the fields marked with AdfJsonColumn by reflection, in both directions.
 * jsonColumns scans the runtime class and each superclass once, caches the annotated field names
 * in mJsonCols, and records any annotation name in mFieldKeyMap as that field's JSON key. toJson
 * reads each listed field, turns arrays and lists into JSONArray and skips nulls. fromJson looks
 * up each field's key and sends JSONArray values to setColumnJsonArray and everything else to
 * setValueByObject, which falls back to string parsing in setValueByColumn when the types differ.
 * Reflection and parse errors on one field are caught, and the remaining fields are still
 * processed.
 */
package com.peldenix.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * Abstract Json Bean. Use @AdfJsonColumn annotation to note jsonizable column.
 * You can use Map to replace Bean struction json key. Support json Array
 */
public abstract class AbsJsonBean implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Maps a field name to the JSON key used for it. It stays null until the first addKeyMap call,
     * so readers must go through getJsonKeyFromMap, which checks for null.
     */
    Map<String, String> mFieldKeyMap; // Your defined key name instead of field
                                      // name, or your defined read Json key
    List<String> mJsonCols;

    /**
     * Builds the column list and key map at once, before any subclass field initializer runs; both
     * fields belong to this class and have no initializers, so they survive.
     */
    public AbsJsonBean() {
        jsonColumns();
    }

    /**
     * Parses the text and fills annotated fields. Empty, null or unparsable text leaves every
     * field at its default, but the column list and key map are still built. This runs before a
     * subclass's own field initializers and constructor body, so an annotated field must have no
     * initializer (it would overwrite the parsed value; set a default after super(json) instead),
     * and JSON keys are named in the annotation, as a key map added later is not used here.
     */
    public AbsJsonBean(String json) {
        if (json != null && json.length() > 0) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(json);
                fromJson(jsonObject);
            } catch (JSONException e) {
                // fromJson builds the column list itself, so this call and the one below are only
                // needed when parsing is skipped or fails.
                jsonColumns();
            }
        } else {
            jsonColumns();
        }
    }

    /**
     * Uses the runtime class, so a subclass named MapBean yields "MapBean".
     */
    public String tableName() {
        return getClass().getSimpleName();
    }

    /**
     * A second call for the same column replaces the earlier key.
     */
    public void addKeyMap(String colName, String jsonKey) {
        if (mFieldKeyMap == null) {
            mFieldKeyMap = new HashMap<String, String>();
        }
        mFieldKeyMap.put(colName, jsonKey);
    }

    public String getJsonKeyFromMap(String colName) {
        return mFieldKeyMap != null ? mFieldKeyMap.get(colName) : null;
    }

    /**
     * Falls back to the field name: a field userName annotated with name "user_name" maps to
     * "user_name", and one with an empty name maps to "userName".
     */
    public String colToJsonKey(String colName) {
        String jsonKey = getJsonKeyFromMap(colName);
        return jsonKey != null ? jsonKey : colName;
    }

    /**
     * Searches the runtime class first and then each superclass, so private fields of ancestors
     * are found too, and a field redeclared in a subclass wins over the inherited one.
     */
    public Field rescueGetField(String colName) throws NoSuchFieldException {
        Field field = null;
        Class<?> cls = getClass();
        while (cls != null) {
            try {
                field = cls.getDeclaredField(colName);
                break;
            } catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
            }
        }
        if (field == null)
            throw new NoSuchFieldException("AbsJsonBean Do not have col " + colName);
        return field;
    }
    /**
     * Uses the same upward search but returns the value. When no class in the chain declares the
     * name it returns null instead of throwing, so a missing field and a null value look the same
     * to callers.
     */
    public Object rescueGetFieldValue(String colName) throws NoSuchFieldException {
        Field field = null;
        Class<?> cls = getClass();
        while (cls != null) {
            try {
                field = cls.getDeclaredField(colName);
                if (field == null) {
                    continue;
                }
                field.setAccessible(true);
                return field.get(this);
            } catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * val must not be null; a JSON null has to come in as JSONObject.NULL. The class match is
     * exact, so an int field receiving an Integer takes the string path: Integer 5 becomes "5" and
     * is then parsed by Integer.parseInt.
     */
    public void setValueByObject(String colName, Object val) throws NoSuchFieldException, IllegalAccessException,
            IllegalArgumentException {
        Field field = rescueGetField(colName);
        field.setAccessible(true);
        if (val == JSONObject.NULL) {
            // A JSON null gives the field its default: null, or zero or false for a primitive.
            field.set(this, field.getType().isPrimitive() ? Array.get(Array.newInstance(field.getType(), 1), 0) : null);
        } else if (field.getType() != val.getClass()) {
            // setValueByColumn catches its own conversion errors, so a value that cannot be
            // converted leaves the field unchanged instead of throwing here.
            setValueByColumn(colName, val.toString());
        } else {
            err("setValueByObject " + colName + "; val: " + val);
            // err discards its message, so only the assignment takes effect.
            field.set(this, val);
        }
    }

    /**
     * Derives the element type from the JVM array class name. "[I" reduces to "I" and gives
     * int.class, and "[Ljava.lang.String;" reduces to "java.lang.String" and is loaded by name. An
     * unknown class yields null.
     */
    private Class<?> getArrayObjectClass(Class<?> cls) {
        String arClsStr = cls.getName();
        arClsStr = arClsStr.replace("[L", "").replace("[", "").replace(";", "");
        Class<?> arrayObjCls = null;
        if (arClsStr.equals("Z")) {
            arrayObjCls = boolean.class;
        } else if (arClsStr.equals("B")) {
            arrayObjCls = byte.class;
        } else if (arClsStr.equals("C")) {
            arrayObjCls = char.class;
        } else if (arClsStr.equals("S")) {
            arrayObjCls = short.class;
        } else if (arClsStr.equals("I")) {
            arrayObjCls = int.class;
        } else if (arClsStr.equals("J")) {
            arrayObjCls = long.class;
        } else if (arClsStr.equals("F")) {
            arrayObjCls = float.class;
        } else if (arClsStr.equals("D")) {
            arrayObjCls = double.class;
        } else {
            try {
                arrayObjCls = Class.forName(arClsStr);
            } catch (ClassNotFoundException e) {
            }
        }
        return arrayObjCls;
    }

    /**
     * List-typed fields are handed to setListColumn. Any other field gets a new array as long as
     * the JSON array, with each element either copied or converted.
     */
    private void setColumnJsonArray(String colName, JSONArray jsonArray) throws NoSuchFieldException,
            IllegalAccessException, IllegalArgumentException, NoSuchMethodException, InstantiationException,
            InvocationTargetException {
        Field field = rescueGetField(colName);
        field.setAccessible(true);
        Class<List> lsCls = List.class;
        Class<?> cls = field.getType();
        if (lsCls.isAssignableFrom(cls)) {
            setListColumn(colName, jsonArray);
            return;
        }
        Class<?> arrayObjCls = getArrayObjectClass(cls);
        if (arrayObjCls == null) {
            throw new IllegalArgumentException("Can not get Array Column Object class");
        }
        // Primitive arrays start filled with 0 or false and object arrays with null; a slot whose
        // conversion fails keeps that value.
        Object array = Array.newInstance(arrayObjCls, jsonArray.length());
        for (int i = 0; i < jsonArray.length(); ++i) {
            Object obj = jsonArray.opt(i);
            // Any other element is built through a String constructor; a primitive slot through
            // that of its wrapper, the class of the boxed default the slot holds. When that fails,
            // the error is logged and the slot keeps the array default (null, 0 or false).
            if (obj.getClass() == arrayObjCls) {
                // Copies only on an exact class match, e.g. JSON strings into a String[]. Numbers
                // never match a primitive element type and always go through conversion.
                Array.set(array, i, jsonArray.opt(i));
            } else {
                try {
                    Constructor<?> cons = (arrayObjCls.isPrimitive() ? Array.get(array, i).getClass() : arrayObjCls)
                            .getDeclaredConstructor(String.class);
                    cons.setAccessible(true);
                    Array.set(array, i, cons.newInstance(obj.toString()));
                } catch (NoSuchMethodException e) {
                    err("setColumnJsonArray NoSuchMethodException, col " + colName + " :" + e.getMessage());
                } catch (InstantiationException e) {
                    err("setColumnJsonArray InstantiationException, col " + colName + " :" + e.getMessage());
                } catch (InvocationTargetException e) {
                    err("setColumnJsonArray InvocationTargetException, col " + colName + " :" + e.getMessage());
                }
            }
        }
        // err is a no-op, so only the assignment below takes effect.
        err("setColumnJsonArray " + colName + "; array: " + array);
        field.set(this, array);
    }

    /**
     * The element class comes from the field's generic declaration, so the field must name its
     * element type, as in ArrayList<String>.
     */
    private void setListColumn(String colName, JSONArray jsonArray) throws NoSuchFieldException, IllegalAccessException,
            IllegalArgumentException, NoSuchMethodException, InstantiationException, InvocationTargetException {
        Field field = rescueGetField(colName);
        field.setAccessible(true);
        Type type = field.getGenericType();
        Class<?> cls = field.getType();
        if (type == null) {
            throw new IllegalStateException("AbsJsonBean list Column do not declear a type");
        }
        if (!(type instanceof ParameterizedType)) {
            throw new IllegalStateException("AbsJsonBean list Column do not declear a type.");
        }
        ParameterizedType pType = (ParameterizedType) type;
        // The first type argument must be a plain class such as String; a wildcard or a nested
        // generic like List<String> does not cast to Class.
        Class<?> arrayObjCls = (Class<?>) pType.getActualTypeArguments()[0]; // get
                                                                             // declear
                                                                             // class
        if (arrayObjCls == null) {
            throw new IllegalArgumentException("setListColumn Can not get Array Column Object class");
        }
        // The list is built from the field's declared type through a no-argument constructor, so
        // the field must be declared as a concrete class such as ArrayList. The List interface has
        // no constructor and gives NoSuchMethodException.
        Constructor<?> constrt = cls.getDeclaredConstructor();
        constrt.setAccessible(true);
        List<Object> list = (List<Object>) constrt.newInstance();

        for (int i = 0; i < jsonArray.length(); ++i) {
            Object obj = jsonArray.opt(i);
            // A JSON number matches List<Integer> elements directly when org.json parsed it as an
            // Integer. Elements that fail conversion are skipped rather than left as null, so the
            // list can be shorter than the JSON array.
            if (obj.getClass() == arrayObjCls) {
                list.add(obj);
            } else {
                try {
                    Constructor<?> cons = arrayObjCls.getDeclaredConstructor(String.class);
                    cons.setAccessible(true);
                    list.add(cons.newInstance(obj.toString()));
                } catch (NoSuchMethodException e) {
                    err("setListColumn NoSuchMethodException, col " + colName + " :" + e.getMessage());
                } catch (InstantiationException e) {
                    err("setListColumn InstantiationException, col " + colName + " :" + e.getMessage());
                } catch (InvocationTargetException e) {
                    err("setListColumn InvocationTargetException, col " + colName + " :" + e.getMessage());
                }
            }
        }
        err("setListColumn " + colName + "; array: " + list);
        field.set(this, list);
    }

    /**
     * Parses the text according to the field's declared type. Every failure is caught and logged,
     * leaving the field unchanged.
     */
    public void setValueByColumn(String colName, String val) throws IllegalArgumentException {
        try {
            Field field = rescueGetField(colName);
            Class<?> cls = field.getType();

            field.setAccessible(true);
            // For an array field the text must itself be JSON array text such as "[1,2]".
            // Unparsable text is ignored and the field keeps its old value.
            if (cls.isArray()) {
                // Cast to json array,
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(val);
                    setColumnJsonArray(colName, jsonArray);
                } catch (JSONException e) {
                }
                return;
            }

            err("setValueByColumn " + colName + "; val: " + val + "; cls:" + cls);

            // A malformed number throws NumberFormatException, a subclass of
            // IllegalArgumentException, which is caught below, so "abc" leaves an int field as it
            // was.
            if (int.class == cls || Integer.class == cls) {
                field.set(this, Integer.parseInt(val));
            } else if (long.class == cls || Long.class == cls) {
                field.set(this, Long.parseLong(val));
            } else if (float.class == cls || Float.class == cls) {
                field.set(this, Float.parseFloat(val));
            } else if (short.class == cls || Short.class == cls) {
                field.set(this, Short.parseShort(val));
            } else if (double.class == cls || Double.class == cls) {
                field.set(this, Double.parseDouble(val));
            } else if (byte.class == cls || Byte.class == cls) {
                field.set(this, Byte.parseByte(val));
            } else if (boolean.class == cls || Boolean.class == cls) {
                // Boolean.parseBoolean never fails: only "true" in any case gives true, and any
                // other text gives false.
                field.set(this, Boolean.parseBoolean(val));
            } else if (char.class == cls) {
                // An empty string throws StringIndexOutOfBoundsException, logged below.
                field.set(this, val.charAt(0));
            } else {
                // Any other type needs a constructor taking one String, e.g. String or BigDecimal.
                // Types without one end in NoSuchMethodException, which is logged.
                Constructor<?> cons = cls.getDeclaredConstructor(String.class);
                cons.setAccessible(true);
                field.set(this, cons.newInstance(val));
            }

        } catch (NoSuchFieldException e) {
            err("setValueByColumn NoSuchFieldException, col " + colName + " not exist!!!");
        } catch (IllegalAccessException e) {
            err("setValueByColumn IllegalAccessException, col " + colName + " :" + e.getMessage());
        } catch (IllegalArgumentException e) {
            err("setValueByColumn IllegalArgumentException, col " + colName + " :" + e.getMessage());
        } catch (NoSuchMethodException e) {
            err("setValueByColumn NoSuchMethodException, col " + colName + " :" + e.getMessage());
        } catch (InstantiationException e) {
            err("setValueByColumn InstantiationException, col " + colName + " :" + e.getMessage());
        } catch (InvocationTargetException e) {
            err("setValueByColumn InvocationTargetException, col " + colName + " :" + e.getMessage());
        } catch (StringIndexOutOfBoundsException e) {
            err("setValueByColumn StringIndexOutOfBoundsException, col " + colName + " :" + e.getMessage());
        }

    }

    /**
     * Array.get boxes primitive elements, so int[]{1, 2} becomes [1,2].
     */
    private JSONArray arrayObjectToJson(Object arObject) {
        int length = Array.getLength(arObject);
        JSONArray array = new JSONArray();
        for (int i = 0; i < length; ++i) {
            Object obj = Array.get(arObject, i);
            array.put(obj);
        }
        return array;
    }

    /**
     * Copies the elements in list order, unconverted, into a new JSONArray.
     */
    private JSONArray listObjectToJson(Object lsObject) {
        List<?> list = (List<?>) lsObject;
        int length = list.size();
        JSONArray array = new JSONArray();
        for (int i = 0; i < length; ++i) {
            Object obj = list.get(i);
            array.put(obj);
        }
        return array;
    }

    /**
     * Returns null both for a missing field and for a null value. An IllegalArgumentException is
     * rethrown after the err call.
     */
    public Object getValueByColumn(String colName) {
        try {
            return rescueGetFieldValue(colName);
        } catch (NoSuchFieldException e) {
            err("getValueByColumn NoSuchFieldException, col " + colName + " not exist!!!");
        } catch (IllegalArgumentException e) {
            err("getValueByColumn IllegalArgumentException, col " + colName + " :" + e.getMessage());
            throw e;
        }
        return null;
    }

    /**
     * Returns one input as is when the other is null or empty. Otherwise it builds a new array
     * with f1 first: lengths 2 and 3 give 5 entries.
     */
    public static Field[] mergeField(Field[] f1, Field[] f2) {
        if (f2 == null || f2.length == 0) {
            return f1;
        } else if (f1 == null || f1.length == 0) {
            return f2;
        } else {
            Field[] fs = new Field[f1.length + f2.length];
            for (int i = 0; i < f1.length; ++i) {
                fs[i] = f1[i];
            }

            for (int i = 0; i < f2.length; ++i) {
                fs[f1.length + i] = f2[i];
            }
            return fs;
        }
    }

    /**
     * Computed once per instance and cached in mJsonCols, so annotations are read only on the
     * first call. The runtime class's own fields come first, followed by those of each ancestor.
     */
    public List<String> jsonColumns() {
        if (mJsonCols == null) {
            // obtain all filed of this bean
            Field[] declaredFields = getClass().getDeclaredFields();
            Class<?> superCls = getClass().getSuperclass();
            while (superCls != null) {
                Field[] superFields = superCls.getDeclaredFields();
                declaredFields = mergeField(declaredFields, superFields);
                superCls = superCls.getSuperclass();
            }
            List<String> cols = new ArrayList<String>();

            for (Field field : declaredFields) {
                if (field.isAnnotationPresent(AdfJsonColumn.class)) {
                    AdfJsonColumn column = field.getAnnotation(AdfJsonColumn.class);
                    String jsonKey = column.name();
                    if (jsonKey != null && jsonKey.length() > 0) {
                        // An empty annotation name adds no map entry, so the field name itself
                        // becomes the JSON key.
                        addKeyMap(field.getName(), jsonKey);
                    }
                    cols.add(field.getName());
                }
            }
            mJsonCols = cols;
        }
        return mJsonCols;
    }

    /**
     * Null fields are left out of the object entirely, so a round trip through fromJson leaves
     * them at whatever value they already had.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        List<String> cols = jsonColumns();
        for (int i = 0; i < cols.size(); ++i) {
            String col = cols.get(i);
            Object val = getValueByColumn(col);
            String key = colToJsonKey(col);
            if (val != null) {
                if (val.getClass().isArray()) {
                    JSONArray obj = arrayObjectToJson(val);
                    try {
                        // A put that throws is printed and skipped, and the other columns are
                        // still written.
                        object.put(key, obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (val instanceof List<?>) {
                    JSONArray obj = listObjectToJson(val);
                    try {
                        object.put(key, obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        object.put(key, val);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return object;
    }

    /**
     * A key missing from the object gives null from opt and is skipped, leaving that field
     * untouched. Each column is handled on its own, so one failure does not stop the rest.
     */
    public void fromJson(JSONObject object) {
        List<String> cols = jsonColumns();
        for (int i = 0; i < cols.size(); ++i) {
            String col = cols.get(i);
            String key = colToJsonKey(col);
            Object obj = object.opt(key);
            err("fromJson col:" + col + "; jsonkey:" + key + "; val:" + obj);
            if (obj != null) {
                // Any JSONArray goes down the array path whatever the field type;
                // setColumnJsonArray then chooses between list and array.
                if (obj instanceof JSONArray) {
                    JSONArray array = (JSONArray) obj;
                    try {
                        setColumnJsonArray(col, array);
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        // A JSON null arrives as JSONObject.NULL, not as null; setValueByObject
                        // gives the field its default for it.
                        setValueByObject(col, obj);
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // err discards the message, but toString, and so a full toJson, still runs to build it.
        err("fromJson:" + toString());
    }

    /**
     * Returns the compact JSON text of toJson, so a subclass that overrides toJson changes this
     * output as well.
     */
    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * Discards every message, so all err calls are silent; the printStackTrace calls are the only
     * visible output of errors.
     */
    void err(String msg) {
    }
}
