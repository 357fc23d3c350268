/*
 * Shows an update prompt with the release description, a confirm button and a cancel icon.
 * Confirming notifies the CommitListener, and every tap then dismisses the dialog. When forced,
 * onCreate removes the cancel icon, so confirm is the only tap target.
 */
package com.renvevex.tzapp.update;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvevex.tzapp.R;

/**
 * 版本更新对话框
 */
public class UpdateDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private boolean forced; // 是否强制更新
    private String description;
    private CommitListener listener;

    private TextView descView;
    private Button commitButton;
    private ImageView cancelButton;

    public void setListener(CommitListener listener) {
        this.listener = listener;
    }

    public UpdateDialog(Context context, int theme, boolean forced, String description) {
        super(context, theme);
        this.context = context;
        this.forced = forced;
        this.description = description;
    }

    public interface CommitListener {
        void onCommit(View view);
    }

    @Override
    public void onClick(View v) {
        if (this.listener != null) {
            // Only the confirm button reaches the listener; the cancel icon just falls through to
            // cancel().
            if (v.getId() == R.id.versionchecklib_version_dialog_commit) {
                this.listener.onCommit(v);
            }
        }
        cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(context).inflate(R.layout.verson_update_dialog, null);
        setContentView(view);

        descView = view.findViewById(R.id.tv_desc);
        commitButton = view.findViewById(R.id.versionchecklib_version_dialog_commit);
        cancelButton = view.findViewById(R.id.versionchecklib_version_dialog_cancel);
        // The icon is hidden rather than disabled; its click listener is still set below but
        // cannot receive taps while it is GONE.
        if (forced) {
            cancelButton.setVisibility(View.GONE);
        }

        //绑定数据
        descView.setText(TextUtils.isEmpty(description) ? "" : description);

        //设置监听器
        commitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }
}
