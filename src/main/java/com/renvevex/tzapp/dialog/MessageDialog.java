/*
 * Shows a themed dialog with an optional title, an optional message and one or two text buttons,
 * passes a button tap to a ButtonListener and then cancels itself. The texts are fixed at
 * construction and are only applied to the inflated views in onCreate, which runs when the dialog
 * is first shown.
 */
package com.renvevex.tzapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renvevex.tzapp.R;

public class MessageDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private String title, message, leftText, rightText;
    private TextView titleView, messageView, leftButton, rightButton;
    private View divider;
    private ButtonListener listener;

    /**
     * Leaves rightText null, so onCreate hides the right button and the divider, and the dialog
     * has a single button.
     */
    public MessageDialog(Context context, int theme, String title, String message, String leftText) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.message = message;
        this.leftText = leftText;
    }

    public MessageDialog(Context context, int theme, String title, String message, String leftText, String rightText) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.message = message;
        this.leftText = leftText;
        this.rightText = rightText;
    }

    public void setListener(ButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The listener is read at click time, so setListener may be called any time before a tap;
        // with no listener the tap only dismisses the dialog.
        if (this.listener != null) {
            switch (v.getId()) {
                case R.id.tv_left:
                    this.listener.onLeftClick(v);
                    break;
                case R.id.tv_right:
                    this.listener.onRightClick(v);
                    break;
            }
        }
        // Runs for both buttons and even without a listener, so every tap closes the dialog after
        // the callback returns.
        cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_textview, null);
        setContentView(view);

        titleView = view.findViewById(R.id.tv_title);
        messageView = view.findViewById(R.id.tv_message);
        leftButton = view.findViewById(R.id.tv_left);
        rightButton = view.findViewById(R.id.tv_right);
        divider = view.findViewById(R.id.view_xian);

        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
        }
        // An empty rightText removes both the right button and the divider between the buttons,
        // and the left button stays.
        if (TextUtils.isEmpty(rightText)) {
            rightButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            rightButton.setText(rightText);
        }
        // The left button is never hidden; a null or empty leftText falls back to a fixed default
        // label.
        if (TextUtils.isEmpty(leftText)) {
            leftButton.setText("确认");
        } else {
            leftButton.setText(leftText);
        }
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    public interface ButtonListener {
        void onLeftClick(View rootView);

        void onRightClick(View rootView);
    }
}
