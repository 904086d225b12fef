/*
 * Shows the verification entry screen and sends the user on to one of three verification forms. On
 * creation it shows a loading dialog, posts a signed request for three hint texts, and loads the
 * current user's avatar into a circular logo view. Clicks routed through approveClick close the
 * screen, return to MainActivity, open the personal, organization or self-media form, or show the
 * fetched hints in ApproveHelpDialog. When a form is submitted, CommitSuccessDialog sets the
 * shared App.approveExit flag, and onResume reacts to it by clearing the user's authtype and
 * closing this screen.
 */
package com.veltetro.zishubroadcast.business.mine.approve;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.MainActivity;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.util.AlertHelper;
import com.veltetro.zishubroadcast.util.CircleTransform;
import com.veltetro.zishubroadcast.util.Utils;
import com.veltetro.zishubroadcast.view.LoadingDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class ApproveActivity extends AppCompatActivity {

    Context context = ApproveActivity.this;
    /**
     * Filled from the response keys "100", "110" and "120" in that order. The same array object
     * goes to ApproveHelpDialog, so entries stay null if the help dialog opens before the response
     * arrives.
     */
    String[] approveHint = new String[3];
    LoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approve);
        // The loading dialog opened here is closed by either the success or the failure callback
        // of getApproveHelp.
        dialog = new LoadingDialog(context);
        dialog.show();
        getApproveHelp();
        ImageView logo = (ImageView) findViewById(R.id.logo);
        String imgPath = "";
        if (App.getCurrentUser().userimg != null) {
            // Swaps the "/50/" path segment for "/180/", so ".../50/a.jpg" becomes
            // ".../180/a.jpg". The path stays empty when the user has no image.
            imgPath = App.getCurrentUser().userimg.replace("/50/", "/180/");
        }
        Glide.with(context).load(imgPath).placeholder(R.mipmap.logo).error(R.mipmap.logo).transform(new CircleTransform(context)).crossFade().into(logo);
    }

    public void approveClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.logo:
                Intent intent = new Intent(context, MainActivity.class);
                // CLEAR_TOP returns to an existing MainActivity in the task and removes the
                // screens stacked above it, this one included.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                App.needMine = true;
                finish();
                break;
            case R.id.person:
                // All three forms use request code 1001. The way back from a submitted form is the
                // App.approveExit check in onResume.
                startActivityForResult(new Intent(context, PersonApproveActivity.class), 1001);
                break;
            case R.id.org:
                startActivityForResult(new Intent(context, OrgApproveActivity.class), 1001);
                break;
            case R.id.self:
                startActivityForResult(new Intent(context, SelfMediaApproveActivity.class), 1001);
                break;
            case R.id.info:
                new ApproveHelpDialog(context, approveHint).show();
                break;
        }
    }

    private void getApproveHelp() {
        RequestParams params = new RequestParams();
        params.put("verifysignature", Utils.getSignature());
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(context, Conf.URL + Conf.getApproveHint, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The isShowing guard keeps a dialog that is already closed from being dismissed a
                // second time.
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                try {
                    // A missing "data" object or missing key throws. The exception is logged, and
                    // any entries assigned before the failing key keep their values.
                    JSONObject obj = response.getJSONObject("data");
                    approveHint[0] = obj.getString("100");
                    approveHint[1] = obj.getString("110");
                    approveHint[2] = obj.getString("120");
                } catch (Exception e) {
                    Utils.log(e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                AlertHelper.showToast("网络异常");
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

        // CommitSuccessDialog sets the flag when its close button is pressed. Resetting it to
        // false here makes it act only once, on the first resume after a submission.
        if (App.approveExit) {
            App.getCurrentUser().authtype = -1;
            App.approveExit = false;
            finish();
        }
    }
}
