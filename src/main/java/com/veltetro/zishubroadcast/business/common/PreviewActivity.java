/*
 * Shows an article preview as a title, a cover image and a locally loaded HTML body, in one of two
 * modes chosen by the intent. With a non-empty title extra it renders the draft passed in the
 * extras and lets the user publish it. Without one it fetches the stored article by fid from
 * Conf.getArticleMini and hides the edit controls. Publishing first uploads any local cover file
 * through AsyncHttpClient and stores the returned URL in _imgurl, then posts every draft field to
 * Conf.fastEditing through App.queue; with no local file it posts directly. A single LoadingDialog
 * field spans the whole chain, and onDestroy removes the preview HTML file.
 */
package com.veltetro.zishubroadcast.business.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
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

public class PreviewActivity extends AppCompatActivity {
    TextView title;
    WebView content;
    ImageView img;
    LoadingDialog dialog;
    Context context = this;
    /**
     * Defaults to 0 when the extra is absent. postArticle sends fid only when it is non-zero.
     */
    long fid;
    /**
     * Local cover file that still has to be uploaded. It is set to null once an upload has
     * produced a URL, so a retry does not upload it again.
     */
    File _img;
    /**
     * Remote cover URL, taken either from the intent or from the upload response. When non-empty
     * it is sent as imgurl.
     */
    String _imgurl;
    String _title, _type, _classid, _keyword, _remark, _content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        initView();
    }

    private void initView() {
        title = (TextView) findViewById(R.id.detail_title);
        content = (WebView) findViewById(R.id.detail_content);
        img = (ImageView) findViewById(R.id.detail_img);
        fid = getIntent().getLongExtra("fid", 0);
        _title = getIntent().getStringExtra("title");
        _type = getIntent().getStringExtra("type");
        _classid = getIntent().getStringExtra("classid");
        _keyword = getIntent().getStringExtra("keyword");
        _remark = getIntent().getStringExtra("remark");
        _content = getIntent().getStringExtra("content");
        WebSettings webSettings = content.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setDefaultTextEncodingName("UTF-8");
        // Stored text size runs from 0 to 4, and 2 is the default when nothing is saved. For
        // example, 3 maps to LARGER; any value outside 0 to 4 leaves the WebView's default size in
        // place.
        int size = App.sharedPreferences.getInt("content_size", 2);
        if (size == 0) {
            webSettings.setTextSize(WebSettings.TextSize.SMALLEST);
        }
        if (size == 1) {
            webSettings.setTextSize(WebSettings.TextSize.SMALLER);
        }
        if (size == 2) {
            webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        }
        if (size == 3) {
            webSettings.setTextSize(WebSettings.TextSize.LARGER);
        }
        if (size == 4) {
            webSettings.setTextSize(WebSettings.TextSize.LARGEST);
        }
        // A missing or empty title selects fetch-by-fid mode, in which the body, title and cover
        // all come from the server.
        if (_title == null || "".equals(_title)) {
            dialog = new LoadingDialog(context);
            dialog.show();
            getData();
            findViewById(R.id.edit_layout).setVisibility(View.GONE);
        } else {
            title.setText(_title);
            // The file: prefix makes the WebView load the path as a local file. onDestroy deletes
            // the same path, computed again from _content.
            String url = "file:" + FileUtil.getHtmlPath(context, _content, "preview");
            content.loadUrl(url);
            // The img extra may hold either a URL string or a serialized File. getStringExtra
            // returns null when the extra is a File, which leads into the File branch.
            _imgurl = getIntent().getStringExtra("img");
            if (_imgurl != null && !"".equals(_imgurl)) {
                Glide.with(context).load(_imgurl).crossFade().into(img);
            } else {
                _img = (File) getIntent().getSerializableExtra("img");
                if (_img != null) {
                    // Glide's disk cache is skipped for the local file, so no cached copy of the
                    // cover is kept.
                    Glide.with(context).load(_img).diskCacheStrategy(DiskCacheStrategy.NONE).crossFade().into(img);
                }
            }
        }
    }

    /**
     * Public, with a single View parameter, which is the signature an XML onClick handler needs.
     */
    public void previewClick(View view) {
        switch (view.getId()) {
            case R.id.left:
            case R.id.back:
                finish();
                break;
            case R.id.publish:
                dialog = new LoadingDialog(context);
                dialog.show();
                if (_img != null) {
                    // With a local cover, the upload runs first and, on success, calls postArticle
                    // itself with the same action. Only action 1 is used from here.
                    uploadImg(1);
                } else {
                    postArticle(1);
                }
                break;
        }
    }

    private void getData() {
        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + App.getCurrentUser().id);
        params.put("fid", "" + fid);
        RequestHelper<Data.BaseArticleMini> requestHelper = new RequestHelper<>(Conf.getArticleMini, params, Data.BaseArticleMini.class, new Response.Listener<Data.BaseArticleMini>() {
            @Override
            public void onResponse(Data.BaseArticleMini response) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A status of 2 counts as success here; any other status shows the server's
                // message instead.
                if (response.status == 2) {
                    Data.ArticleMini editing = response.data;
                    String url = "file:" + FileUtil.getHtmlPath(context, editing.content, "preview");
                    content.loadUrl(url);
                    title.setText(editing.title);
                    if (editing.imburl != null && !"".equals(editing.imburl)) {
                        Glide.with(context).load(editing.imburl).crossFade().into(img);
                    }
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
        App.queue.add(requestHelper);
    }

    private void uploadImg(final int type) {
        RequestParams params = new RequestParams();
        params.put("verifysignature", Utils.getSignature());
        params.put("uid", App.getCurrentUser().id);
        // If adding the file fails, the error is logged and the request is still posted without a
        // coverimg part.
        try {
            params.put("coverimg", _img);
        } catch (Exception e) {
            Utils.log(e.getMessage());
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(context, Conf.URL + Conf.getUploadArticleImg, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                AlertHelper.showToast("提交失败");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The body is parsed twice: first as Base to read status and message, then as
                // BaseUserLogo to read the uploaded image URL from data.
                Base base = new Gson().fromJson(responseString, Base.class);
                if (base.status == 2) {
                    Data.BaseUserLogo imgData = new Gson().fromJson(responseString, Data.BaseUserLogo.class);
                    _imgurl = imgData.data;
                    // The loading dialog stays up during this chained call; the postArticle
                    // callbacks close it.
                    postArticle(type);
                } else {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    AlertHelper.showToast(base.message);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after both success and failure. The local cover file goes once it
                // is uploaded, and a second publish posts its URL; after a failure it stays for
                // the next try.
                if (_img != null && _imgurl != null) {
                    _img.delete();
                    _img = null;
                }
            }
        });
    }

    private void postArticle(final int type) {
        Map<String, String> params = new HashMap<>();
        params.put("username", App.getCurrentUser().username);
        params.put("uid", "" + App.getCurrentUser().id);
        params.put("title", _title);
        params.put("type", _type);
        // imgurl is sent only when a cover URL exists, so a draft without a cover posts no image
        // field.
        if (_imgurl != null && !"".equals(_imgurl)) {
            params.put("imgurl", _imgurl);
        }
        params.put("classid", _classid);
        params.put("keyword", _keyword);
        params.put("remark", _remark);
        params.put("content", _content);
        // 1 is the publish action and produces the submission toast; any other value produces the
        // saved toast.
        params.put("action", "" + type);
        if (fid != 0) {
            params.put("fid", "" + fid);
        }
        RequestHelper<Base> requestHelper = new RequestHelper<>(Conf.fastEditing, params, Base.class, new Response.Listener<Base>() {
            @Override
            public void onResponse(Base response) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (response.status == 2) {
                    if (type == 1) {
                        AlertHelper.showToast("提交成功，我们会尽快审核您的文章");
                    } else {
                        AlertHelper.showToast("保存成功");
                    }
                    // An empty OK result tells a caller that started this screen for a result that
                    // the post went through.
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
        App.queue.add(requestHelper);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deletes the preview HTML generated for this draft so it does not remain on disk after
        // the screen closes.
        File file = new File(FileUtil.getHtmlPath(context, _content, "preview"));
        if (file.exists()) {
            file.delete();
        }
    }
}
