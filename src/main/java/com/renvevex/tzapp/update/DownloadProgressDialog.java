/*
 * Shows download progress: formatSize renders byte counts as B, KB or MB, and updateProgress
 * writes a "current/total" label and sets a bar whose value runs from 0 to 100.
 */
package com.renvevex.tzapp.update;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvevex.tzapp.R;
import com.renvevex.tzapp.util.LogUtil;

import java.text.DecimalFormat;

public class DownloadProgressDialog extends Dialog {
    private Context context;
    private ProgressBar progressBar;
    private TextView progressText;

    public DownloadProgressDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    /**
     * 字节数格式化KB和MB
     */
    public String formatSize(long size) {
        // The thresholds pick the largest unit reached, and "#.00" keeps two decimals, so 1536
        // bytes gives 1.50KB and 2621440 gives 2.50MB; below 1024 the raw count is printed.
        if (size >= 1024 * 1024) {
            return new DecimalFormat("#.00").format((float) size / 1024 / 1024) + "MB";
        } else if (size >= 1024) {
            return new DecimalFormat("#.00").format((float) size / 1024) + "KB";
        } else {
            return size + "B";
        }
    }

    public void updateProgress(long totalSize, long currentSize) {
        // The views exist only after onCreate, so calls made before the dialog is shown are
        // ignored.
        if (progressText != null && progressBar != null) {
            String total = formatSize(totalSize);
            String current = formatSize(currentSize);
            progressText.setText(current + "/" + total);

            // Multiplies in long before dividing and then truncates, so 512 of 2048 bytes yields
            // 25.
            int progress = (int) (currentSize * 100 / totalSize);
            LogUtil.log("当前进度：" + progress);
            progressBar.setProgress(progress);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(context).inflate(R.layout.verson_update_progress_dialog, null);
        setContentView(view);

        progressText = view.findViewById(R.id.tv_progress);
        progressBar = view.findViewById(R.id.progress);
        //设置进度条最大值
        progressBar.setMax(100);
    }
}
