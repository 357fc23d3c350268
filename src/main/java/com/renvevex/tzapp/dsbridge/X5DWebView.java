/*
 * Two-way JS bridge on the X5 WebView. Page calls enter through the single "_dsbridge" call
 * method, which splits "namespace.method", finds a public @JavascriptInterface method on the
 * registered object by reflection, and returns a JSON reply; async methods get a
 * JsCompletionHandler that later evaluates the page's callback. Native-to-page messages built by
 * callJs wait in pendingCalls until the page calls "_dsb.dsinit", and loadUrl restores that queue
 * for each new page.
 */
package com.renvevex.tzapp.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import com.renvevex.tzapp.util.LogUtil;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * X5 WebView 上的 JS 桥，网页一侧使用 dsbridge.js：
 * 网页通过注入的 "_dsbridge" 对象调用原生方法，原生通过 window._handleMessageFromNative 调用网页方法。
 */
public class X5DWebView extends WebView {
    /**
     * Maps a namespace to its handler object; "" is the default namespace, and registering the
     * same namespace again replaces its object.
     */
    private final Map<String, Object> javascriptObjects = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * 网页未通知初始化完成（"_dsb.dsinit"）前的原生调用，完成后按顺序发送；为 null 表示已初始化
     */
    private List<String> pendingCalls = new ArrayList<>();
    /**
     * Increases with every callJs for the life of the view and is not reset on page load, so the
     * first message gets callbackId 0.
     */
    private int callId = 0;

    public X5DWebView(Context context) {
        super(context);
        init();
    }

    public X5DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The only object exposed to the page directly; namespaced objects are reached only
        // through its call method.
        super.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String call(String methodName, String argStr) {
                return X5DWebView.this.call(methodName, argStr);
            }
        }, "_dsbridge");
        // Stored under "_dsb", so the page's "_dsb.dsinit" call reaches it through call and
        // flushes the queue on the main thread.
        addJavascriptObject(new Object() {
            @JavascriptInterface
            public void dsinit(Object arg) {
                runOnMainThread(X5DWebView.this::dispatchPendingCalls);
            }
        }, "_dsb");
    }

    /**
     * 注册带 @JavascriptInterface 方法的对象，namespace 为 null 时注册为默认命名空间
     */
    public void addJavascriptObject(Object object, String namespace) {
        javascriptObjects.put(namespace == null ? "" : namespace, object);
    }

    /**
     * 调用网页中用 dsBridge.register 注册的方法
     */
    public void callJs(String method, Object... args) {
        // Arguments are wrapped in a JSON array and stored as its string, so "data" is
        // double-encoded. callJs("clickToDetail", "m1") as the first message yields
        // {"method":"clickToDetail","callbackId":0,"data":"[\"m1\"]"}.
        JSONArray data = new JSONArray();
        for (Object arg : args) {
            data.put(arg);
        }
        JSONObject info = new JSONObject();
        try {
            info.put("method", method);
            info.put("callbackId", callId++);
            info.put("data", data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String script = "window._handleMessageFromNative(" + info + ")";
        runOnMainThread(() -> {
            // Checked on the main thread, where the flush also runs, so each script is either
            // queued before the flush or evaluated after it, keeping call order.
            if (pendingCalls != null) {
                pendingCalls.add(script);
            } else {
                evaluateJavascript(script, null);
            }
        });
    }

    @Override
    public void loadUrl(String url) {
        // javascript: URLs run in the current page and keep its queue state; a null URL also
        // leaves the queue unchanged.
        if (url != null && !url.startsWith("javascript:")) {
            // 新页面需要重新通知初始化
            pendingCalls = new ArrayList<>();
        }
        super.loadUrl(url);
    }

    private void dispatchPendingCalls() {
        if (pendingCalls != null) {
            List<String> calls = pendingCalls;
            // Cleared before evaluating, so a repeated dsinit does nothing and later callJs calls
            // go straight to evaluateJavascript.
            pendingCalls = null;
            for (String script : calls) {
                evaluateJavascript(script, null);
            }
        }
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * 网页调用原生方法：methodName 为 "命名空间.方法名"，argStr 为 {"data": 参数, "_dscbstub": 回调名}
     */
    private String call(String methodName, String argStr) {
        JSONObject ret = new JSONObject();
        try {
            // The reply starts as code -1, so every early return and every caught exception
            // reports failure.
            ret.put("code", -1);
            // Splits at the last dot: "a.b.fn" looks up namespace "a.b" and method "fn", while
            // "fn" has no dot and so uses the default namespace and the whole name.
            int dot = methodName.lastIndexOf('.');
            Object object = javascriptObjects.get(dot < 0 ? "" : methodName.substring(0, dot));
            String name = methodName.substring(dot + 1);
            if (object == null) {
                LogUtil.log("Js bridge: no object for " + methodName);
                return ret.toString();
            }
            // A null argument string counts as {}; text that is not a JSON object throws and
            // yields code -1.
            JSONObject args = new JSONObject(argStr == null ? "{}" : argStr);
            Object arg = args.opt("data") == JSONObject.NULL ? null : args.opt("data");
            // A missing "_dscbstub" gives a null name, and an async method's results are then
            // dropped.
            String callback = args.optString("_dscbstub", null);

            // Lookup order is (Object, CompletionHandler), then (Object), then no arguments. An
            // async method is answered with code 0 as soon as it returns, and its result arrives
            // later through the handler.
            Method method = findMethod(object.getClass(), name, Object.class, CompletionHandler.class);
            if (method != null) {
                method.invoke(object, arg, new JsCompletionHandler(callback));
                ret.put("code", 0);
                return ret.toString();
            }
            method = findMethod(object.getClass(), name, Object.class);
            Object result;
            if (method != null) {
                result = method.invoke(object, arg);
            } else {
                method = findMethod(object.getClass(), name);
                if (method == null) {
                    LogUtil.log("Js bridge: no method " + methodName);
                    return ret.toString();
                }
                result = method.invoke(object);
            }
            ret.put("code", 0);
            // A void method yields null, which org.json treats as removing "data", so the reply is
            // just {"code":0}.
            ret.put("data", result);
        } catch (Exception e) {
            // Exceptions thrown inside the invoked method arrive here wrapped and also leave code
            // -1.
            LogUtil.log("Js bridge: call " + methodName + " failed: " + e);
        }
        return ret.toString();
    }

    private static Method findMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        try {
            // getMethod sees only public methods, including inherited ones, and the annotation
            // must be present. setAccessible lets invoke work on anonymous classes, which are not
            // public.
            Method method = cls.getMethod(name, parameterTypes);
            if (method.getAnnotation(JavascriptInterface.class) != null) {
                method.setAccessible(true);
                return method;
            }
        } catch (NoSuchMethodException ignored) {
        }
        return null;
    }

    /**
     * 把异步结果交给网页中名为 callback 的函数
     */
    private class JsCompletionHandler implements CompletionHandler<Object> {
        private final String callback;

        JsCompletionHandler(String callback) {
            this.callback = callback;
        }

        @Override
        public void complete(Object retValue) {
            send(retValue, true);
        }

        @Override
        public void complete() {
            send(null, true);
        }

        @Override
        public void setProgressData(Object value) {
            send(value, false);
        }

        private void send(Object value, boolean complete) {
            // With no callback name, nothing is sent.
            if (callback == null) {
                return;
            }
            JSONObject ret = new JSONObject();
            try {
                ret.put("code", 0);
                ret.put("data", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // For callback "dscb0" and progress 100 this is dscb0({"code":0,"data":100}.data); a
            // final result also appends delete window.dscb0, which removes the page function.
            String script = callback + "(" + ret + ".data);" + (complete ? "delete window." + callback : "");
            runOnMainThread(() -> evaluateJavascript(script, null));
        }
    }
}
