package com.renvevex.tzapp.request.callback;

import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 把接口返回的 JSON 用 Gson 转成 T。
 * T is read from the subclass's generic superclass, so it must be created as an anonymous subclass
 * with a concrete type, e.g. {@code new ResultCallback<CaiResponse<VersonBean>>() {...}}.
 * An empty body converts to null.
 */
public abstract class ResultCallback<T> extends e.g.a.d.a_2<T> {

    private static final Gson GSON = new Gson();

    @Override
    public T convert(Response response) throws Throwable {
        ResponseBody body = response.body();
        String json = body == null ? null : body.string();
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return GSON.fromJson(json, resultType());
    }

    /**
     * The type argument given to ResultCallback by the nearest subclass that names it.
     */
    private Type resultType() {
        Class<?> type = getClass();
        while (type.getSuperclass() != ResultCallback.class) {
            type = type.getSuperclass();
        }
        Type superclass = type.getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType)) {
            throw new IllegalStateException(
                    getClass().getName() + " does not give ResultCallback a type argument");
        }
        return ((ParameterizedType) superclass).getActualTypeArguments()[0];
    }
}
