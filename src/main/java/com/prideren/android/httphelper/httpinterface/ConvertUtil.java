/*
 * Turns a response string into a typed object under the ResultConverter contract. Each constructor
 * sets either a Type or a Class. When no Type is set, convertResponse uses the Class if present;
 * otherwise it reads the subclass's generic argument. It then dispatches on the kind of Type.
 * Strings pass through unchanged, JSONObject and JSONArray are built directly, and everything else
 * goes to a fresh Gson instance. A null input string yields null.
 */
package com.prideren.android.httphelper.httpinterface;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConvertUtil<T> implements ResultConverter<T> {
    private Type type;
    private Class<T> clazz;

    /**
     * 构造函数获取泛型类型
     *
     * @param type 存放泛型的类型
     */
    public ConvertUtil(Type type) {
        this.type = type;
    }

    public ConvertUtil(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public T convertResponse(String json) throws Exception {

        if (type == null) {
            if (clazz != null) {
                return parseClass(json, clazz);
            }
            //以下代码是通过Java的反射机制获得Class的类型
            ParameterizedType superclass = (ParameterizedType) getClass().getGenericSuperclass();
            // Requires a subclass that fixes T, such as an anonymous new ConvertUtil<Foo>((Type)
            // null) {}, because for a plain instance the generic superclass is Object and the cast
            // throws. The found type is stored in the field, so later calls skip this reflection.
            type = superclass.getActualTypeArguments()[0];
        }

        if (type instanceof ParameterizedType) {//判断获取的类型是否是参数类型
            return parseParameterizedType(json, (ParameterizedType) type);//强制转型为参数类型，并进行解析
        } else if (type instanceof Class) {
            return parseClass(json, (Class<T>) type);
        } else {
            return parseType(json, type);
        }
    }

    @SuppressWarnings("unchecked")
    private T parseClass(String result, Class<T> clazz) throws Exception {
        if (clazz == null) {
            return null;
        }
        if (result == null) {
            return null;
        }
        // Classes are compared by identity, so only these exact classes match, not their
        // subclasses.
        if (clazz == String.class)
            return (T) result;
        if (clazz == JSONObject.class)
            return (T) new JSONObject(result);
        if (clazz == JSONArray.class)
            return (T) new JSONArray(result);

        return fromJson(result, clazz);
    }

    private T parseType(String result, Type type) throws Exception {
        if (type == null) {
            return null;
        }
        if (result == null) {
            return null;
        }
        return fromJson(result, type);
    }

    private T parseParameterizedType(String result, ParameterizedType type) throws Exception {
        if (type == null) {
            return null;
        }
        if (result == null) {
            return null;
        }
        // Both branches below parse the whole string with the full type, so BaseHttpResult gets no
        // separate handling of code or msg.
        Type rawType = type.getRawType();

        /*如果rawType不是BaseHttpResult，那就不会有msg、code等字段*/
        if (rawType != BaseHttpResult.class) {
            //非标准类型就不用解析了
            return fromJson(result, type);
        }

        //按BaseHttpResult整体解析
        return fromJson(result, type);
    }

    /**
     * json转换为java对象  典型 JavaBean 重载
     *
     * @param json  json
     * @param clazz 范型Class类型
     * @return return 范型类型
     */

    public static <T> T fromJson(String json, Class<T> clazz) throws JsonIOException, JsonSyntaxException {
        // A new Gson is built on each call, so no configuration is shared between calls.
        Gson gson = new Gson();
        return gson.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        Gson gson = new Gson();
        return gson.fromJson(json, type);
    }
}
