/*
 * Collects and uploads an organization's verification request. The text fields and a paper-type
 * spinner are read when the form is submitted. A document photo is picked from the gallery through
 * onActivityResult, which rejects files over 2 MB and previews the accepted one. orgApprove checks
 * the fields in a fixed order and toasts the first problem; if all pass, it sends a multipart POST
 * with the image through AsyncHttpClient. On a status-2 response it shows CommitSuccessDialog with
 * type 2, whose callback finishes this screen. onFinish and onDestroy clear the loading dialog,
 * the take_pic file and any pending request.
 */
package com.veltetro.zishubroadcast.business.mine.approve;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.entity.Base;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.util.AlertHelper;
import com.veltetro.zishubroadcast.util.FileUtil;
import com.veltetro.zishubroadcast.util.Utils;
import com.veltetro.zishubroadcast.view.LoadingDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;

import org.apache.http.Header;

public class OrgApproveActivity extends AppCompatActivity {
    Context context = OrgApproveActivity.this;
    TextView orgName;
    TextView mediaName;
    TextView contact;
    TextView phone;
    TextView paperNum;
    TextView desc;
    Spinner paperType;
    ImageView img;
    String _orgname = "";
    String _papernum = "";
    String _phonenum = "";
    String _medianame = "";
    String _desc = "";
    String _contractname = "";
    String _authtype = "";
    File _paperimg;
    /**
     * These are the spinner labels. The selected position (0 or 1), not the label, is sent as
     * authtype.
     */
    String[] _type = {"营业执照", "组织机构代码"};
    LoadingDialog dialog;
    AsyncHttpClient client;
    /**
     * The file used for request code 1002 results. It is deleted when the upload finishes and when
     * the screen is destroyed.
     */
    File take_pic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_approve);
        initView();
    }

    private void initView() {
        orgName = (TextView) findViewById(R.id.approve_name);
        mediaName = (TextView) findViewById(R.id.approve_medianame);
        contact = (TextView) findViewById(R.id.approve_contact);
        phone = (TextView) findViewById(R.id.approve_phone);
        paperNum = (TextView) findViewById(R.id.approve_papernum);
        desc = (TextView) findViewById(R.id.approve_desc);
        paperType = (Spinner) findViewById(R.id.approve_spinner);
        img = (ImageView) findViewById(R.id.approve_img);
        paperType.setAdapter(new ArrayAdapter(context, R.layout.item_spinner, _type));
    }

    public void orgApproveClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.approve_choose_img:
                chooseImg();
                break;
            case R.id.approve_commit:
                orgApprove();
                break;
        }
    }

    private void orgApprove() {
        _orgname = orgName.getText().toString();
        _papernum = paperNum.getText().toString();
        _phonenum = phone.getText().toString();
        _desc = desc.getText().toString();
        // The spinner's position is sent as a string, for example "0" for the first label.
        _authtype = "" + paperType.getSelectedItemPosition();
        _medianame = mediaName.getText().toString();
        _contractname = contact.getText().toString();
        // Checks run in this order, and only the first failing one shows a toast and stops the
        // submission.
        if ("".equals(_orgname)) {
            AlertHelper.showToast("请输入机构注册名");
        } else if ("".equals(_medianame)) {
            AlertHelper.showToast("请输入媒体名称");
        } else if ("".equals(_papernum)) {
            AlertHelper.showToast("请输入证件号");
        } else if (_paperimg == null || _paperimg.length() == 0) {
            AlertHelper.showToast("请选择证件照");
        } else if ("".equals(_contractname)) {
            AlertHelper.showToast("请输入联系人");
        } else if (!(Utils.isMobile(_phonenum))) {
            AlertHelper.showToast("请输入正确手机号码");
        } else if ("".equals(_desc)) {
            AlertHelper.showToast("请输入描述");
        } else if ("".equals(_authtype)) {
            AlertHelper.showToast("请选择证件类型");
        } else {
            RequestParams params = new RequestParams();
            params.put("verifysignature", Utils.getSignature());
            params.put("uid", "" + App.getCurrentUser().id);
            params.put("orgname", _orgname);
            params.put("papernum", _papernum);
            params.put("verifysignature", Utils.getSignature());
            try {
                // RequestParams.put with a File throws FileNotFoundException if the file cannot be
                // found. That is only logged, and the request is still sent without the image.
                params.put("paperimg", _paperimg);
            } catch (Exception e) {
                Utils.log(e.getMessage());
            }
            params.put("phonenum", _phonenum);
            params.put("desc", _desc);
            params.put("medianame", _medianame);
            params.put("contractname", _contractname);
            params.put("authtype", _authtype);
            dialog = new LoadingDialog(context);
            dialog.show();
            // Not cancellable, so the user cannot close the loading dialog while the upload runs.
            dialog.setCancelable(false);
            client = new AsyncHttpClient();
            client.post(context, Conf.URL + Conf.orgApprove, params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    AlertHelper.showToast("提交失败");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // The text body is parsed with Gson into Base. A status of 2 means the
                    // submission was accepted.
                    Base base = new Gson().fromJson(responseString, Base.class);
                    if (base.status == 2) {
                        new CommitSuccessDialog(context, 2, new CommitSuccessDialog.MyCallBack() {
                            @Override
                            public void callBack() {
                                finish();
                            }
                        }).show();
                    } else {
                        AlertHelper.showToast(base.message);
                    }
                }

                @Override
                public void onFinish() {
                    // onFinish runs after success and after failure alike, so the loading dialog
                    // closes in both cases.
                    super.onFinish();
                    if (dialog != null && dialog.isShowing()) dialog.dismiss();
                    if (take_pic != null && take_pic.exists()) take_pic.delete();
                }
            });
        }
    }

    private void chooseImg() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 1001);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that were not OK (for example a cancelled picker) and unknown request codes are
        // ignored, leaving the previous picture in place.
        if (resultCode == RESULT_OK && (requestCode == 1001 || requestCode == 1002)) {
            Uri uri;
            File file;
            if (requestCode == 1001) {
                uri = data.getData();
                // FileUtil.getRealFile turns the picked content Uri into a File that can be sized
                // and uploaded.
                file = FileUtil.getRealFile(context, uri);
            } else {
                file = take_pic;
            }
            // The limit is 1024 * 1024 * 2 = 2,097,152 bytes. A larger file is rejected, and the
            // previously accepted _paperimg is kept.
            if (file.length() > 1024 * 1024 * 2) {
                AlertHelper.showToast("图片太大了，请选择小于2M的图片");
            } else {
                _paperimg = file;
            }
            // The preview shows _paperimg, which is the earlier image when the new one was
            // rejected. The idcard image is used if loading fails.
            Glide.with(context).load(_paperimg).error(R.mipmap.idcard).crossFade().into(img);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (take_pic != null && take_pic.exists()) take_pic.delete();
        // Passing true cancels an upload that is still running, so its callbacks do not act on a
        // destroyed screen.
        if (client != null) client.cancelAllRequests(true);
    }
}
