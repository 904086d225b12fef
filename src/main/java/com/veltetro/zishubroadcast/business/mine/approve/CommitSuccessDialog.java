/*
 * Confirms that a verification form was submitted, with the wording chosen by _type: 0 personal, 1
 * self-media, 2 organization. The dialog cannot be cancelled by touch. Its close button runs the
 * caller's callback, sets the shared App.approveExit flag that ApproveActivity checks in onResume,
 * and dismisses. The back key is overridden to dismiss only, with neither the callback nor the
 * flag.
 */
package com.veltetro.zishubroadcast.business.mine.approve;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;

public class CommitSuccessDialog extends Dialog {
    MyCallBack callBack;
    TextView hintWord;
    ImageView close;
    Context context;
    /**
     * Any value other than 0, 1 or 2 leaves the hint text from the layout.
     */
    int _type;

    public CommitSuccessDialog(Context context) {
        super(context);
    }

    public CommitSuccessDialog(Context context, int _type, MyCallBack myCallBack) {
        super(context);
        this.context = context;
        this._type = _type;
        this.callBack = myCallBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        setContentView(R.layout.dialog_approve_success);
        WindowManager.LayoutParams p = this.getWindow().getAttributes();
        p.dimAmount = 0.0f;
        this.getWindow().setAttributes(p);
        // This blocks cancelling by touch outside the dialog. The back key is handled separately
        // in onBackPressed.
        setCancelable(false);
        initView();
    }

    private void initView() {
        close = (ImageView) findViewById(R.id.close);
        hintWord = (TextView) findViewById(R.id.hint_word);

        switch (_type) {
            case 0:
                hintWord.setText("您的个人认证已提交");
                break;
            case 1:
                hintWord.setText("您的自媒体认证已提交");
                break;
            case 2:
                hintWord.setText("您的机构媒体认证已提交");
                break;
        }

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs first, so the submitting form finishes. The flag is set before
                // the dismiss, so when ApproveActivity resumes it sees true and closes too.
                callBack.callBack();
                App.approveExit = true;
                CommitSuccessDialog.this.dismiss();
            }
        });
    }

    public interface MyCallBack {
        void callBack();
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }
}
