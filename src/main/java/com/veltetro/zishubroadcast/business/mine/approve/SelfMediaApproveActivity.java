/*
 * Collects a media account's owner details, media name and one document photo, validates them on
 * commit, and uploads them as a multipart request to the media-approval endpoint. Taps are routed
 * by selfApproveClick. A photo is picked through chooseImg and delivered to onActivityResult,
 * which keeps it in _paperimg for selfApprove. Each submission creates its own loading dialog and
 * HTTP client; the response callbacks and onDestroy clean them up.
 */
package com.veltetro.zishubroadcast.business.mine.approve;

import android.app.Activity;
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

public class SelfMediaApproveActivity extends AppCompatActivity {
  Context context = this;
  LoadingDialog dialog;
  AsyncHttpClient client;
  File take_pic;
  TextView name, mediaName, phone, paperNum, desc;
  Spinner paperType;
  ImageView img;
  /**
   * Holds the accepted photo; it stays null until a file of 2 MB or less is chosen, and submission
   * is refused while it is null or empty.
   */
  File _paperimg;

  String _name = "";
  String _papertype = "";
  String _papernum = "";
  String _phonenum = "";
  String _desc = "";
  String _medianame = "";

  /**
   * Only the position chosen from these labels is sent, so their order fixes the meaning of each
   * submitted index.
   */
  String[] _type = {"身份证", "军官证", "护照"};

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_self_media_approve);
    initView();
  }

  private void initView() {
    name = (TextView) findViewById(R.id.approve_name);
    mediaName = (TextView) findViewById(R.id.approve_medianame);
    phone = (TextView) findViewById(R.id.approve_phone);
    paperNum = (TextView) findViewById(R.id.approve_papernum);
    desc = (TextView) findViewById(R.id.approve_desc);
    paperType = (Spinner) findViewById(R.id.approve_spinner);
    img = (ImageView) findViewById(R.id.approve_img);
    paperType.setAdapter(new ArrayAdapter(context, R.layout.item_spinner, _type));
  }

  /**
   * Routes taps by view id: back finishes, the image button launches the picker, and commit runs
   * selfApprove; unknown ids are ignored.
   */
  public void selfApproveClick(View v) {
    switch (v.getId()) {
      case R.id.left:
        finish();
        break;
      case R.id.approve_choose_img:
        chooseImg();
        break;
      case R.id.approve_commit:
        selfApprove();
        break;
    }
  }

  /**
   * Reads all six inputs from their views, including the media name, and validates them in order:
   * name, media name, document type, document number, photo, phone, description. Only the first
   * problem is reported, and nothing is sent until every check passes.
   */
  private void selfApprove() {
    _name = name.getText().toString();
    _papernum = paperNum.getText().toString();
    _phonenum = phone.getText().toString();
    _desc = desc.getText().toString();
    // Spinner index as a string, for example "0" for the first entry.
    _papertype = paperType.getSelectedItemPosition() + "";
    _medianame = mediaName.getText().toString();

    if ("".equals(_name)) {
      AlertHelper.showToast("请输入姓名");
    } else if ("".equals(_medianame)) {
      AlertHelper.showToast("请输入媒体名称");
    } else if ("".equals(_papertype)) {
      AlertHelper.showToast("请选择证件类型");
    } else if ("".equals(_papernum)) {
      AlertHelper.showToast("请输入证件号");
    } else if (_paperimg == null || _paperimg.length() == 0) {
      AlertHelper.showToast("请选择证件照");
    } else if (!Utils.isMobile(_phonenum)) {
      AlertHelper.showToast("请输入正确手机号码");
    } else if ("".equals(_desc)) {
      AlertHelper.showToast("请输入描述");
    } else {
      RequestParams params = new RequestParams();
      params.put("verifysignature", Utils.getSignature());
      params.put("uid", App.getCurrentUser().id + "");
      params.put("name", _name);
      params.put("papertype", _papertype);
      params.put("papernum", _papernum);
      // A FileNotFoundException from attaching the file is only logged, so the post continues
      // without the image part.
      try {
        params.put("paperimg", _paperimg);
      } catch (Exception e) {
        Utils.log(e.getMessage());
      }
      params.put("phonenum", _phonenum);
      params.put("desc", _desc);
      // The only parameter this form adds beyond the person form's fields.
      params.put("medianame", _medianame);

      dialog = new LoadingDialog(context);
      dialog.show();
      // Blocks back-button dismissal during the upload; onFinish takes the dialog down.
      dialog.setCancelable(false);
      client = new AsyncHttpClient();
      client.post(context, Conf.URL + Conf.mediaApprove, params,
          new TextHttpResponseHandler() {
            @Override public void onFailure(int statusCode, Header[] headers, String responseString,
                Throwable throwable) {
              AlertHelper.showToast("提交失败");
            }

            @Override public void onSuccess(int statusCode, Header[] headers,
                String responseString) {
              Base base = new Gson().fromJson(responseString, Base.class);
              // Status 2 is treated as acceptance; every other status surfaces the server's
              // message and keeps the user on the form.
              if (base.status == 2) {
                // Type 1 selects the media variant of the success dialog; the screen finishes only
                // when its callback fires.
                new CommitSuccessDialog(context, 1, new CommitSuccessDialog.MyCallBack() {
                  @Override public void callBack() {
                    finish();
                  }
                }).show();
              } else {
                AlertHelper.showToast(base.message);
              }
            }

            // Called once the request ends either way, so the dialog never stays up after success
            // or failure.
            @Override public void onFinish() {
              super.onFinish();
              if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
              }
            }
          });
    }
  }

  /**
   * Uses request code 1001, which onActivityResult maps to the gallery path.
   */
  private void chooseImg() {
    Intent intent = new Intent(Intent.ACTION_PICK);
    intent.setType("image/*");
    startActivityForResult(intent, 1001);
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Anything other than a successful result for 1001 or 1002 is dropped.
    if (resultCode == Activity.RESULT_OK && (requestCode == 1001 || requestCode == 1002)) {
      File file;
      if (requestCode == 1001) {
        Uri uri = data.getData();
        file = FileUtil.getRealFile(context, uri);
      } else {
        file = take_pic;
      }
      // The threshold is 2097152 bytes (2 * 1024 * 1024); a larger file is refused and _paperimg
      // keeps its earlier value.
      if (file.length() > 2 * 1024 * 1024) {
        AlertHelper.showToast("图片太大了，请选择小于2M的图片");
      } else {
        _paperimg = file;
      }
      // Shows _paperimg, not file, so after a rejection the preview still shows the last accepted
      // picture, or the idcard placeholder when none was accepted.
      Glide.with(context).load(_paperimg).error(R.mipmap.idcard).crossFade().into(img);
    }
  }

  /**
   * Cleans up any captured temp file and cancels requests still in flight on this screen's client.
   */
  @Override protected void onDestroy() {
    super.onDestroy();
    if (take_pic != null && take_pic.exists()) {
      take_pic.delete();
    }
    if (client != null) {
      client.cancelAllRequests(true);
    }
  }
}
