/*
 * Untitled loading dialog on a transparent background, with an optional message line.
 */
package com.veltetro.zishubroadcast.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.veltetro.zishubroadcast.R;

/**
 * 加载中的转圈对话框，可带一句提示
 */
public class LoadingDialog extends Dialog {
    private String message;

    public LoadingDialog(Context context) {
        this(context, null);
    }

    public LoadingDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_loading);
        // The message is applied only when the dialog's view is created, so it must come through
        // the constructor; null keeps the layout's own text.
        if (message != null) {
            ((TextView) findViewById(R.id.loading_message)).setText(message);
        }
    }
}
