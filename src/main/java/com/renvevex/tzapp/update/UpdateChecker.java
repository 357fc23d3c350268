/*
 * Checks a server for a newer app build and drives the update flow. checkVersion reads the
 * installed versionCode and starts a CheckVersionTask whose answer reaches VersionResponseHandler.
 * When an update is flagged, storage permission is first explained and requested if needed, then
 * UpdateDialog is shown; confirming it starts downloadApk, which shows DownloadProgressDialog and
 * passes the saved file to installApk. The result code goes to ResultCallback as soon as the
 * server answer is handled, before the user acts on any dialog. The server's force flag makes both
 * the prompt and the progress dialog non-cancelable.
 */
package com.renvevex.tzapp.update;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.renvevex.tzapp.BaseApplication;
import com.renvevex.tzapp.R;
import com.renvevex.tzapp.util.LogUtil;
import com.renvevex.tzapp.util.PermissionDialog;
import com.renvevex.tzapp.bean.VersonBean;
import com.renvevex.tzapp.dialog.MessageDialog;
import com.renvevex.tzapp.request.CheckVersionTask;

import e.g.a.a_2;

import java.io.File;

/**
 * 检查更新，以及更新弹框
 */
public class UpdateChecker {
    /**
     * Used for the package lookup, every dialog and the install intent; the inner handlers reach
     * it through the checker.
     */
    Context context;
    private String versionUrlFormat;
    private String checkUrl;
    ResultCallback resultCallback;

    public UpdateChecker(Context context, String versionUrlFormat, String checkUrl, ResultCallback resultCallback) {
        this.context = context;
        this.versionUrlFormat = versionUrlFormat;
        this.checkUrl = checkUrl;
        this.resultCallback = resultCallback;
    }

    /**
     * 下载文件
     */
    private void downloadApk(final boolean forced, String url, String fileName) {
        // When forced, the dialog cannot be dismissed by the back key, so a required download
        // cannot be abandoned from this dialog.
        final DownloadProgressDialog dialog = new DownloadProgressDialog(context, R.style.cai_dialog_style);
        dialog.setCancelable(!forced);
        dialog.show();
        e.g.a.k.c.d_2 downloadRequest = a_2.b(url);
        downloadRequest.t(this);
        // downloadDir and fileName are handed to the callback's constructor, and the path later
        // given to installApk is built from the same two values.
        downloadRequest.d(new e.g.a.d.c_2(BaseApplication.downloadDir, fileName) {
            @Override
            public void b(e.g.a.j.d_2<File> response) {
                super.b(response);
                // The progress dialog is closed here as well, after the inherited handling.
                dialog.cancel();
            }

            @Override
            public void c(e.g.a.j.d_2<File> response) {
                dialog.cancel();
                LogUtil.log("下载完成");
                LogUtil.log("文件位置：" + response.a().getAbsolutePath());
                // The path is rebuilt by concatenating downloadDir and fileName rather than taken
                // from the response, then the installer is launched.
                installApk(UpdateChecker.this.context, BaseApplication.downloadDir + fileName);
            }

            @Override
            public void d(e.g.a.j.c_2 progress) {
                super.d(progress);
                LogUtil.log("下载进度：" + progress.h + "----总：" + progress.g);
                dialog.updateProgress(progress.g, progress.h);
            }

            @Override
            public void e(e.g.a.k.c.d_2<File, ? extends e.g.a.k.c.d_2> request) {
                super.e(request);
                LogUtil.log("开始下载");
            }
        });
    }

    /**
     * 安装apk应用
     */
    public static void installApk(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(filePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(context, "com.renvevex.tzapp.fileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            // setFlags replaces any existing flags and leaves only NEW_TASK, so the installer can
            // start even from a non-Activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }


    /**
     * 更新提示弹框
     */
    final void showUpdateDialog(final boolean forced, final String url, String description, final String fileName) {
        // The forced flag hides the dialog's cancel icon and, through setCancelable, blocks
        // dismissal by the back key, so the only way out is to confirm.
        UpdateDialog updateDialog = new UpdateDialog(context, R.style.cai_dialog_style, forced, description);
        updateDialog.setCancelable(!forced);
        updateDialog.setListener(new UpdateDialog.CommitListener() {
            @Override
            public void onCommit(View view) {
                // The same forced flag is carried into the download, so the progress dialog is
                // non-cancelable too.
                downloadApk(forced, url, fileName);
            }
        });
        updateDialog.show();
    }

    /**
     * 检查是否需要更新
     */
    public void checkVersion() {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            //当前版本
            int versionCode = packageInfo.versionCode;
            //向指定服务器请求当前版本信息
            CheckVersionTask task = new CheckVersionTask(this, String.format(versionUrlFormat, versionCode), checkUrl, new VersionResponseHandler(this));
            task.execute();
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the error is only printed, and resultCallback is not
            // invoked on this path.
            e.printStackTrace();
        }
    }

    /**
     * Receives the server answer, maps it to result code 0, 1 or 2 for ResultCallback, and shows
     * the permission or update dialog when needupdate equals 1.
     */
    class VersionResponseHandler implements CheckVersionTask.VersionCallback {

        private final UpdateChecker updateChecker;

        VersionResponseHandler(UpdateChecker updateChecker) {
            this.updateChecker = updateChecker;
        }

        @Override
        public void onResult(boolean success, String msg, VersonBean bean) {
            if (success) {
                if (bean.getNeedupdate() == 1) {
                    // Turns each two-character backslash-n sequence in the server text into a real
                    // newline.
                    String desc = bean.getDescription().replace("\\n", "\n");
                    String downloadUrl = bean.getUrl();
                    LogUtil.log("apk下载地址" + downloadUrl);
                    // The stamp has minute resolution, so two checks within the same minute
                    // produce the same file name.
                    String fileName = "tzapp" + TimeUtils.millis2String(TimeUtils.getNowMills(), "yyyyMMddHHmm") + ".apk";
                    //检查权限
                    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                    // Without both storage permissions, an explanation dialog comes first, and the
                    // update dialog is reached only through its left-button path.
                    if (!PermissionUtils.isGranted(permissions)) {
                        new PermissionDialog().show(updateChecker.context, "通州城指需要获取文件存储权限", "为保证版本更新功能正常使用，保证您更好的体验，请授权开启", new PermissionDialogListener(this, permissions, bean, downloadUrl, desc, fileName));
                    } else {
                        updateChecker.showUpdateDialog(bean.getForceupdate() == 1, downloadUrl, desc, fileName);
                    }
                    // Reported right after the dialogs are scheduled, so 0 does not mean the user
                    // accepted or finished the update.
                    updateChecker.resultCallback.onResult(0);
                } else {
                    updateChecker.resultCallback.onResult(1);
                }
            } else {
                // A failed request reports 2 and shows nothing; bean is not touched on this
                // branch.
                updateChecker.resultCallback.onResult(2);
            }
        }

        /**
         * Carries everything needed to show the update dialog once the permission request started
         * from the explanation dialog's left button completes.
         */
        class PermissionDialogListener implements MessageDialog.ButtonListener {
            private final VersionResponseHandler versionResponseHandler;
            private final String[] permissions;
            private final VersonBean bean;
            private final String url;
            private final String description;
            private final String fileName;

            PermissionDialogListener(VersionResponseHandler versionResponseHandler, String[] permissions, VersonBean bean, String url, String description, String fileName) {
                this.versionResponseHandler = versionResponseHandler;
                this.permissions = permissions;
                this.bean = bean;
                this.url = url;
                this.description = description;
                this.fileName = fileName;
            }

            @Override
            public void onLeftClick(View rootView) {
                // The system permission request runs only after the left button is tapped;
                // PermissionResultCallback then continues the flow.
                PermissionUtils permissionRequest = PermissionUtils.permission(permissions);
                permissionRequest.callback(new PermissionResultCallback(this));
                permissionRequest.request();
            }

            @Override
            public void onRightClick(View rootView) {

            }

            class PermissionResultCallback implements PermissionUtils.SimpleCallback {
                final PermissionDialogListener dialogListener;

                PermissionResultCallback(PermissionDialogListener dialogListener) {
                    this.dialogListener = dialogListener;
                }

                @Override
                public void onGranted() {
                    // Granted and denied both lead to the same update dialog, built from the
                    // values captured when the explanation dialog was shown.
                    dialogListener.versionResponseHandler.updateChecker.showUpdateDialog(dialogListener.bean.getForceupdate() == 1, dialogListener.url, dialogListener.description, dialogListener.fileName);
                }

                @Override
                public void onDenied() {
                    dialogListener.versionResponseHandler.updateChecker.showUpdateDialog(dialogListener.bean.getForceupdate() == 1, dialogListener.url, dialogListener.description, dialogListener.fileName);
                }
            }
        }
    }


    public interface ResultCallback {
        /**
         * @param result 0为需要更新，1为无需更新,2为请求失败
         */
        void onResult(int result);
    }
}
