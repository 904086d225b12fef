/*
 * Displays three hint texts, passed in at construction, in three text views of an untitled,
 * undimmed dialog with a close label that dismisses it.
 */
package com.veltetro.zishubroadcast.business.mine.approve;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.veltetro.zishubroadcast.R;

public class ApproveHelpDialog extends Dialog {
    String[] hint;
    TextView tv1;
    TextView tv2;
    TextView tv3;
    TextView close;

    public ApproveHelpDialog(Context context, String[] hint) {
        super(context);
        // The array is kept, not copied, and is read only when the view is built in onCreate.
        this.hint = hint;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        setContentView(R.layout.dialog_approve_help);
        WindowManager.LayoutParams p = this.getWindow().getAttributes();
        p.dimAmount = 0.0f;
        this.getWindow().setAttributes(p);
        initView();
    }

    private void initView() {
        tv1 = (TextView) findViewById(R.id.tv1);
        tv2 = (TextView) findViewById(R.id.tv2);
        tv3 = (TextView) findViewById(R.id.tv3);
        close = (TextView) findViewById(R.id.close);
        // The hint array needs at least three entries. A null entry shows as empty text.
        tv1.setText(hint[0]);
        tv2.setText(hint[1]);
        tv3.setText(hint[2]);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApproveHelpDialog.this.dismiss();
            }
        });
    }
}
