/*
 * Collects a person's identity details and one document photo, checks them when commit is tapped,
 * and posts them as a multipart request to the person-approval endpoint. Taps go through
 * personApproveClick. Picking a photo starts in chooseImg and comes back in onActivityResult,
 * which stores the file in _paperimg for personApprove to read later. The loading dialog and HTTP
 * client are created for each submission; the response callbacks and onDestroy tear them down.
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

public class PersonApproveActivity extends AppCompatActivity {
  Context context = this;
  LoadingDialog dialog;
  AsyncHttpClient client;
  File take_pic;
  TextView name, phone, paperNum, desc;
  Spinner paperType;
  ImageView img;
  /**
   * Photo accepted by onActivityResult; it stays null until a file of at most 2 MB is picked, and
   * personApprove will not submit while it is null or empty.
   */
  File _paperimg;

  String _name = "";
  String _papertype = "";
  String _papernum = "";
  String _phonenum = "";
  String _desc = "";

  /**
   * Spinner labels only; the server receives the selected index, so reordering this array changes
   * what each submitted index refers to.
   */
  String[] _type = {"身份证", "军官证", "护照"};

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_person_approve);
    initView();
  }

  private void initView() {
    name = (TextView) findViewById(R.id.approve_name);
    phone = (TextView) findViewById(R.id.approve_phone);
    paperNum = (TextView) findViewById(R.id.approve_papernum);
    desc = (TextView) findViewById(R.id.approve_desc);
    paperType = (Spinner) findViewById(R.id.approve_spinner);
    img = (ImageView) findViewById(R.id.approve_img);
    paperType.setAdapter(new ArrayAdapter(context, R.layout.item_spinner, _type));
  }

  /**
   * Dispatches taps by view id: back closes the screen, the image button opens the picker, and
   * commit validates and submits; any other id does nothing.
   */
  public void personApproveClick(View v) {
    switch (v.getId()) {
      case R.id.left:
        finish();
        break;
      case R.id.approve_choose_img:
        chooseImg();
        break;
      case R.id.approve_commit:
        personApprove();
        break;
    }
  }

  /**
   * Reads every field fresh from the views, then checks them in a fixed order; the first failure
   * shows one toast and nothing is sent, and when all checks pass the form is uploaded once.
   */
  private void personApprove() {
    _name = name.getText().toString();
    _papernum = paperNum.getText().toString();
    _phonenum = phone.getText().toString();
    _desc = desc.getText().toString();
    // Selected position as text, so the third entry is sent as "2".
    _papertype = paperType.getSelectedItemPosition() + "";

    if ("".equals(_name)) {
      AlertHelper.showToast("请输入姓名");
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
      // RequestParams.put with a File can throw FileNotFoundException; here it is only logged and
      // the request still goes out with the other fields.
      try {
        params.put("paperimg", _paperimg);
      } catch (Exception e) {
        Utils.log(e.getMessage());
      }
      params.put("phonenum", _phonenum);
      params.put("desc", _desc);
      dialog = new LoadingDialog(context);
      dialog.show();
      // Not cancelable, so the overlay cannot be dismissed while the upload runs; onFinish closes
      // it.
      dialog.setCancelable(false);
      client = new AsyncHttpClient();
      client.post(context, Conf.URL + Conf.personApprove, params,
          new TextHttpResponseHandler() {
            @Override public void onFailure(int statusCode, Header[] headers, String responseString,
                Throwable throwable) {
              AlertHelper.showToast("提交失败");
            }

            @Override public void onSuccess(int statusCode, Header[] headers,
                String responseString) {
              Base base = new Gson().fromJson(responseString, Base.class);
              // Only status 2 counts as accepted; any other status shows the server's message and
              // leaves the form open for another try.
              if (base.status == 2) {
                // Type 0 selects the person variant of the dialog, while the media screen passes
                // 1; the screen closes only from the dialog's callback.
                new CommitSuccessDialog(context, 0, new CommitSuccessDialog.MyCallBack() {
                  @Override public void callBack() {
                    finish();
                  }
                }).show();
              } else {
                AlertHelper.showToast(base.message);
              }
            }

            // Runs after either onSuccess or onFailure, so the loading dialog is closed on both
            // paths.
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
   * Request code 1001 tells onActivityResult to resolve the returned Uri to a File.
   */
  private void chooseImg() {
    Intent intent = new Intent(Intent.ACTION_PICK);
    intent.setType("image/*");
    startActivityForResult(intent, 1001);
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled picks and other request codes are ignored.
    if (resultCode == Activity.RESULT_OK && (requestCode == 1001 || requestCode == 1002)) {
      File file;
      if (requestCode == 1001) {
        Uri uri = data.getData();
        file = FileUtil.getRealFile(context, uri);
      } else {
        file = take_pic;
      }
      // The limit is 2 * 1024 * 1024 = 2097152 bytes; a file of exactly that size is accepted, and
      // one byte more is rejected.
      if (file.length() > 2 * 1024 * 1024) {
        AlertHelper.showToast("图片太大了，请选择小于2M的图片");
      } else {
        _paperimg = file;
      }
      // Loads _paperimg rather than file, so a rejected picture leaves the previous selection in
      // the preview, or the idcard placeholder when there is none.
      Glide.with(context).load(_paperimg).error(R.mipmap.idcard).crossFade().into(img);
    }
  }

  /**
   * Removes any captured temp file and cancels uploads still pending on this screen's client.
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
