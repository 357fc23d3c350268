/*
 * Trampoline activity that takes a clicked push payload, forwards it to MainActivity under the
 * jpushMsg key and then finishes. handleIntent first reads the intent's data URI, or the
 * JMessageExtra extra if that is empty, parses it as JSON and forwards its n_extras field.
 * Separately, an intent that already carries jpushMsg, as JPushMsgService sends it, is forwarded
 * unchanged.
 */
package com.renvevex.tzapp.jpush;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.renvevex.tzapp.MainActivity;
import com.renvevex.tzapp.R;
import com.renvevex.tzapp.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushUriActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jpush_uri);
        handleIntent(getIntent());
    }

    /**
     * Nothing is forwarded, and this activity stays open on its layout, when no source yields a
     * message or when JSON parsing fails and no jpushMsg extra exists.
     */
    private void handleIntent(final Intent intent) {
        String msgStr = null;
        if (intent.getData() != null) {
            msgStr = intent.getData().toString();
        }
        if (TextUtils.isEmpty(msgStr)) {
            if (intent.getExtras() != null) {
                msgStr = intent.getExtras().getString("JMessageExtra");
            }
        }

        // 推送消息由SDK点击后发送,走这个解析,然后startActivity()跳到MainActivity中处理
        if (!TextUtils.isEmpty(msgStr)) {
            try {
                JSONObject msgJson = new JSONObject(msgStr);
                // optString returns an empty string when n_extras is absent, so MainActivity then
                // receives an empty jpushMsg.
                String n_extras = msgJson.optString("n_extras");
                LogUtil.log("处理点击消息：" + n_extras);

                // 跳转到MainActivity
                Intent mainIntent = new Intent(JPushUriActivity.this, MainActivity.class);
                mainIntent.putExtra("jpushMsg", n_extras);
                startActivity(mainIntent);
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 手动调用跳到JPushUriActivity的,走这个,直接解析跳转到MainActivity
        if (intent.getStringExtra("jpushMsg") != null) {
            String jpushMsg = intent.getStringExtra("jpushMsg");
            Intent mainIntent = new Intent(JPushUriActivity.this, MainActivity.class);
            mainIntent.putExtra("jpushMsg", jpushMsg);
            startActivity(mainIntent);
            finish();
        }
    }
}
