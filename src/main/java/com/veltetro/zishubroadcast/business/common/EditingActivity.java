/*
 * Lets the signed-in user write an article, pick and crop a cover image, preview it, and either
 * save it as a draft or submit it for review. When started with intent extra type 1, it first
 * loads an existing article by fid and fills the form from it. Save and publish both call
 * checkParams, which copies the form into the underscore fields. They then either upload a newly
 * cropped cover with uploadImg, which chains into postArticle once the server returns the image
 * URL, or call postArticle directly. The shared loading dialog is shown before these requests and
 * dismissed on each completion path, and App.isEditing stays true from initView until onDestroy.
 */
package com.veltetro.zishubroadcast.business.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.mine.SimpleListActivity;
import com.veltetro.zishubroadcast.entity.Base;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.AlertHelper;
import com.veltetro.zishubroadcast.util.FileUtil;
import com.veltetro.zishubroadcast.util.Utils;
import com.veltetro.zishubroadcast.view.LoadingDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class EditingActivity extends AppCompatActivity {
    Context context = this;
    TextView save, publish, preview;

    EditText title, keyword, intro, content;
    Spinner pindao, lanmu;
    /**
     * Parallel arrays: spinner position i shows _pindao[i] and sends _pindaoType[i]. For example,
     * choosing 报告 at position 2 sends type 10. The label and code arrays must keep the same length
     * and order.
     */
    String[] _pindao = {"大众资讯", "案例", "报告"};
    int[] _pindaoType = {7, 11, 10};
    /**
     * Same pairing for the column spinner: position 1 (大数据) sends classid 33.
     */
    String[] _lanmu = {"营销专栏", "大数据"};
    int[] _lanmuType = {19, 33};

    /**
     * coverimg is the cropped cover written in onActivityResult, and take_pic is the file the
     * camera writes into; uploadImg deletes both after a successful upload.
     */
    File coverimg, take_pic;
    ImageView img;

    LoadingDialog dialog;

    /**
     * Form snapshot taken by checkParams. _imgurl comes either from the loaded article or from the
     * upload response, and once non-empty it is what postArticle and the preview use for the
     * cover.
     */
    String _title, _content, _keyword, _remark, _classid, _type, _imgurl;
    /**
     * Defaults to 0 when the intent has no fid; postArticle sends fid only when it is non-zero, so
     * 0 means a new article.
     */
    long _fid;
    int type;// 1 的时候启动的是编辑页面

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editing);
        initView();

        // type is read from the intent inside initView, so this check must come after it.
        if (type == 1) {
            dialog = new LoadingDialog(context);
            dialog.show();
            getArticleMini();
        }

    }

    private void initView() {
        App.isEditing = true;

        _fid = getIntent().getLongExtra("fid", 0);
        type = getIntent().getIntExtra("type", 0);

        title = (EditText) findViewById(R.id.editing_title);
        keyword = (EditText) findViewById(R.id.editing_keyword);
        intro = (EditText) findViewById(R.id.editing_intro);
        content = (EditText) findViewById(R.id.editing_content);
        pindao = (Spinner) findViewById(R.id.editing_pingdao);
        lanmu = (Spinner) findViewById(R.id.editing_lanmu);

        publish = (TextView) findViewById(R.id.editing_publish);
        save = (TextView) findViewById(R.id.editing_save);
        preview = (TextView) findViewById(R.id.editing_preview);

        img = (ImageView) findViewById(R.id.editing_img);

        // The adapters show the label arrays in order, so selected positions line up with the code
        // arrays used in checkParams and getArticleMini.
        pindao.setAdapter(new ArrayAdapter(context, R.layout.item_spinner_big, _pindao));
        lanmu.setAdapter(new ArrayAdapter(context, R.layout.item_spinner_big, _lanmu));

    }

    /**
     * Click handler that dispatches on the clicked view's id.
     */
    public void editingClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                backCheck();
                break;
            case R.id.right:
                Intent intent = new Intent(context, SimpleListActivity.class);
                intent.putExtra("type", 3);
                intent.putExtra("title", "我的文章");
                // SINGLE_TOP reuses the list activity if it is already on top of the task instead
                // of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            case R.id.choose_img:
                chooseImg();
                break;
            case R.id.editing_preview:

                // Preview gets the values checkParams just stored; fid is only passed when editing
                // an existing article.
                if (checkParams()) {
                    Intent pre = new Intent(context, PreviewActivity.class);
                    pre.putExtra("title", title.getText().toString());
                    pre.putExtra("content", content.getText().toString());
                    pre.putExtra("remark", _remark);
                    pre.putExtra("classid", _classid);
                    pre.putExtra("type", _type);
                    pre.putExtra("keyword",_keyword);
                    if (type == 1) {
                        pre.putExtra("fid", _fid);
                    }
                    // A server URL takes precedence. Otherwise the cropped File itself is passed
                    // as a Serializable extra, and only when it has bytes.
                    if (_imgurl != null && !"".equals(_imgurl))
                        pre.putExtra("img", _imgurl);
                    else {
                        if (coverimg != null && coverimg.length() > 0)
                            pre.putExtra("img", coverimg);
                    }
                    // A RESULT_OK from request 2001 makes onActivityResult close this editor as
                    // well.
                    startActivityForResult(pre, 2001);
                }
                break;
            case R.id.editing_save:
                if (checkParams()) {
                    dialog = new LoadingDialog(context);
                    dialog.show();
                    // A cropped cover still on disk is uploaded first; action 0 is forwarded to
                    // postArticle, whose success toast then reads as a save rather than a
                    // submission.
                    if (coverimg != null && coverimg.length() > 0) {
                        uploadImg(0);
                    } else {
                        postArticle(0);
                    }
                }
                break;
            case R.id.editing_publish:
                if (checkParams()) {
                    dialog = new LoadingDialog(context);
                    dialog.show();
                    // Same flow as save, with action 1, which gets the 'submitted for review'
                    // toast.
                    if (coverimg != null && coverimg.length() > 0) {
                        uploadImg(1);
                    } else {
                        postArticle(1);
                    }
                }
                break;
        }
    }

    private boolean checkParams() {

        // Hides the soft keyboard on every call, whether or not validation then passes.
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(title.getWindowToken(), 0);

        _title = title.getText().toString();
        _content = content.getText().toString();
        _keyword = keyword.getText().toString();
        _remark = intro.getText().toString();
        // Spinner positions index the code arrays; for example, column position 0 gives classid
        // "19", stored as a string for the request map.
        _classid = _lanmuType[lanmu.getSelectedItemPosition()] + "";
        _type = _pindaoType[pindao.getSelectedItemPosition()] + "";

        boolean flag = false;

        // Only title and content are required, and only an exactly empty string is rejected;
        // keyword and intro may be empty.
        if ("".equals(_title)) {
            AlertHelper.showToast("请输入标题");
        } else if ("".equals(_content)) {
            AlertHelper.showToast("请输入正文");
        } else {
            flag = true;
        }

        return flag;
    }

    /**
     * The parameter type shadows the activity's type field: here it is the action code, 0 for save
     * and 1 for publish, and it is sent as "action".
     */
    private void postArticle(final int type) {
        Map<String, String> params = new HashMap<>();
        params.put("username", App.getCurrentUser().username);
        params.put("uid", App.getCurrentUser().id + "");
        params.put("title", _title);
        params.put("type", _type);
        // imgurl is left out entirely when no cover URL is known.
        if (_imgurl != null && !"".equals(_imgurl))
            params.put("imgurl", _imgurl);
        params.put("classid", _classid);
        params.put("keyword", _keyword);
        params.put("remark", _remark);
        params.put("content", _content);
        params.put("action", type + "");
        // A non-zero fid targets the existing article; without it the server receives no fid.
        if (_fid != 0)
            params.put("fid", _fid + "");

        RequestHelper<Base> post = new RequestHelper<Base>(Conf.fastEditing, params, Base.class, new Response.Listener<Base>() {
            @Override
            public void onResponse(Base response) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // status 2 is treated as success, as in the other responses in this file.
                if (response.status == 2) {
                    if (type == 1)
                        AlertHelper.showToast("提交成功，我们会尽快审核您的文章");
                    else
                        AlertHelper.showToast("保存成功");
                    // RESULT_OK lets the calling screen know the article changed before this one
                    // closes.
                    setResult(RESULT_OK, new Intent());
                    finish();
                } else {
                    AlertHelper.showToast(response.message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                Utils.log(error.getMessage());
                AlertHelper.showToast("网络异常");
            }
        });

        // Queued on the app-wide Volley queue; the listeners above run on the main thread, so they
        // can touch views and the dialog.
        App.queue.add(post);

    }

    /**
     * Sends the cover as a multipart form through AsyncHttpClient, then passes the action code on
     * to postArticle.
     */
    private void uploadImg(final int type) {

        RequestParams params = new RequestParams();
        params.put("uid", App.getCurrentUser().id);
        params.put("verifysignature", Utils.getSignature());

        // put(File) can throw when the file cannot be read; the exception is only logged, and the
        // request is still sent.
        try {
            params.put("coverimg", coverimg);
        } catch (Exception e) {
            Utils.log(e.getMessage());
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(context, Conf.URL + Conf.getUploadArticleImg, params, new TextHttpResponseHandler() {
            // Set only on a status-2 reply, so onFinish keeps the files after any failure.
            boolean uploaded;

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                AlertHelper.showToast("提交失败");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The reply is parsed twice: first as Base to read status, then as BaseUserLogo,
                // whose data field holds the uploaded image URL.
                Base base = new Gson().fromJson(responseString, Base.class);
                if (base.status == 2) {
                    Data.BaseUserLogo articleImg = new Gson().fromJson(responseString, Data.BaseUserLogo.class);
                    _imgurl = articleImg.data;
                    uploaded = true;
                    // The loading dialog is left open here, because postArticle's listeners
                    // dismiss it.
                    postArticle(type);
                } else {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    AlertHelper.showToast(base.message);
                }
            }

            // Both temp files are deleted once the cover is uploaded. coverimg.length() then
            // returns 0, so a later save skips the upload and reuses _imgurl. After a failure they
            // stay for the next try.
            @Override
            public void onFinish() {
                super.onFinish();
                if (!uploaded) return;
                if (coverimg != null && coverimg.exists())
                    coverimg.delete();
                if (take_pic != null && take_pic.exists())
                    take_pic.delete();
            }
        });
    }

    private void chooseImg() {
        // This local dialog shadows the activity's loading-dialog field.
        ChoosePhotoDialog dialog = new ChoosePhotoDialog(context, new ChoosePhotoDialog.ChooseCallback() {
            @Override
            public void xiangce() {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                // Request 1001 is a gallery pick; its result carries the image Uri in
                // data.getData().
                startActivityForResult(intent, 1001);
            }

            @Override
            public void camera() {
                try {
                    // getExternalCacheDir() may return null when external storage is unavailable;
                    // that would throw NullPointerException here, which this catch does not
                    // handle.
                    File dir = new File(context.getExternalCacheDir().getAbsolutePath());
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // A fixed file name, so each capture overwrites the previous one.
                    take_pic = new File(dir, "take_pic.jpg");
                    Uri u = Uri.fromFile(take_pic);
                    intent.putExtra("orientation", 0);
                    // With EXTRA_OUTPUT the camera writes the full image to take_pic and returns
                    // no Uri, so onActivityResult rebuilds the Uri from take_pic for request 1002.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
                    startActivityForResult(intent, 1002);
                } catch (ActivityNotFoundException e) {
                    Utils.log(e.getMessage());
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both gallery and camera results go through the same crop step before anything becomes
        // the cover.
        if (resultCode == RESULT_OK && (requestCode == 1001 || requestCode == 1002)) {
            Uri uri = null;
            if (requestCode == 1001) {
                uri = data.getData();
            } else if (requestCode == 1002) {
                uri = Uri.fromFile(take_pic);
            }
            Intent intent = new Intent();
            intent.setAction("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");// uri是已经选择的图片Uri
            intent.putExtra("crop", "true");
            // return-data asks the crop activity to hand back the bitmap in the "data" extra, read
            // under request 200. The crop box is 3:2 and the output is 300×200.
            intent.putExtra("return-data", true);
            intent.putExtra("aspectX", 3);// 裁剪框比例
            intent.putExtra("aspectY", 2);
            intent.putExtra("outputX", 300);// 输出图片大小
            intent.putExtra("outputY", 200);
            try {
                startActivityForResult(intent, 200);
            } catch (ActivityNotFoundException e) {
                Utils.log(e.getMessage());
            }
        }

        // The crop result is written to a fixed source.jpg, overwriting any earlier crop. Setting
        // coverimg to a non-empty file is what makes the next save or publish upload it first.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            Bitmap bm = data.getParcelableExtra("data");
            coverimg = new File(context.getExternalCacheDir(), "source.jpg");
            FileUtil.saveBitmap(coverimg, bm);
            img.setImageBitmap(bm);
        }

        // The preview screen returned OK, so the editor finishes too and reports OK to its own
        // caller.
        if (requestCode == 2001 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    // ↓  编辑

    private void getArticleMini() {
        // Fetches the article named by _fid for the signed-in user; it is only called when type is
        // 1.
        Map<String, String> params = new HashMap<>();
        params.put("uid", App.getCurrentUser().id + "");
        params.put("fid", _fid + "");

        RequestHelper<Data.BaseArticleMini> articleMiniRequestHelper = new RequestHelper<>(Conf.getArticleMini, params, Data.BaseArticleMini.class, new Response.Listener<Data.BaseArticleMini>() {
            @Override
            public void onResponse(Data.BaseArticleMini response) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (response.status == 2) {
                    Data.ArticleMini articleMini = response.data;

                    title.setText(articleMini.title);
                    content.setText(articleMini.content);
                    keyword.setText(articleMini.keyword);
                    intro.setText(articleMini.remark);

                    // The server's field is named imburl; storing it in _imgurl makes later saves
                    // and previews reuse the existing cover without a new upload.
                    _imgurl = articleMini.imburl;

                    // The loops do not stop at a match. If the article's type or classid is in
                    // neither array, the spinner keeps its default position 0.
                    int i;
                    for (i = 0; i < _pindaoType.length; i++) {
                        if (articleMini.type == _pindaoType[i]) {
                            pindao.setSelection(i);
                        }
                    }

                    for (i = 0; i < _lanmuType.length; i++) {
                        if (articleMini.classid == _lanmuType[i]) {
                            lanmu.setSelection(i);
                        }
                    }
                    // Glide shows the remote cover; a local crop made afterwards replaces it in
                    // the ImageView.
                    if (articleMini.imburl != null && !"".equals(articleMini.imburl))
                        Glide.with(context).load(articleMini.imburl).crossFade().into(img);
                } else {
                    AlertHelper.showToast(response.message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                AlertHelper.showToast("网络异常");
            }
        });
        App.queue.add(articleMiniRequestHelper);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the flag set in initView.
        App.isEditing = false;
    }

    @Override
    public void onBackPressed() {
        backCheck();
    }

    /**
     * Both the left button and the back key come here. Only the positive button finishes the
     * activity; cancelling just closes the dialog.
     */
    private void backCheck() {
        new MaterialDialog.Builder(context)
                .widgetColorRes(R.color.purple)
                .positiveColorRes(R.color.purple)
                .negativeColorRes(R.color.purple)
                .titleColorRes(R.color.purple)
                .title("确认退出编辑吗？")
                .content("未保存的内容将会丢失")
                .positiveText("确定")
                .negativeText("取消")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        finish();
                    }
                })
                .show();
    }
}
