/*
 * Lets a callback choose, through its generic type argument, the type that the response body is
 * converted to. getResponseType walks from the runtime class up to HttpCallback, carrying a map
 * from each level's type variables to concrete types, and resolve substitutes those types into
 * nested parameterized types. PostRequest uses the result with Gson, then calls onSuccess or
 * onError on the main thread.
 */
package com.elrifen.library.callback;

import com.elrifen.library.response.HttpResponse;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求回调; 响应体按子类给出的类型参数 T 转换.
 */
public abstract class HttpCallback<T> {

    public abstract void onSuccess(HttpResponse<T> response);

    public void onError(HttpResponse<T> response) {
    }

    /**
     * The type argument the subclass gives to HttpCallback, with the type variables of the classes in
     * between replaced, e.g. ResponseBean&lt;JsonObject&gt; for a CloudCallback&lt;JsonObject&gt;; Object
     * when it is not given.
     */
    public Type getResponseType() {
        // Starts empty because the runtime class's own type variables, if it has any, have no
        // known values.
        Map<TypeVariable<?>, Type> vars = new HashMap<>();
        Class<?> cls = getClass();
        while (cls != HttpCallback.class) {
            Type superType = cls.getGenericSuperclass();
            Class<?> superClass = cls.getSuperclass();
            if (superType instanceof ParameterizedType) {
                Type[] args = ((ParameterizedType) superType).getActualTypeArguments();
                TypeVariable<?>[] params = superClass.getTypeParameters();
                Map<TypeVariable<?>, Type> superVars = new HashMap<>();
                for (int i = 0; i < params.length; i++) {
                    superVars.put(params[i], resolve(args[i], vars));
                }
                vars = superVars;
            } else {
                vars = new HashMap<>();
            }
            cls = superClass;
        }
        return resolve(HttpCallback.class.getTypeParameters()[0], vars);
    }

    /**
     * Type variables missing from vars become Object, and parameterized types are rebuilt with
     * resolved arguments, so List<X> with X mapped to String becomes List<String>. Any other type
     * is returned unchanged.
     */
    public static Type resolve(Type type, Map<TypeVariable<?>, Type> vars) {
        if (type instanceof TypeVariable) {
            Type value = vars.get(type);
            return value == null ? Object.class : value;
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            Type[] args = parameterized.getActualTypeArguments().clone();
            for (int i = 0; i < args.length; i++) {
                args[i] = resolve(args[i], vars);
            }
            return TypeToken.getParameterized(parameterized.getRawType(), args).getType();
        }
        return type;
    }
}
