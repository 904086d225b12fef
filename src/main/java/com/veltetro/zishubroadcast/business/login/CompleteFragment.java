/*
 * Collects a nickname, a gender and an optional avatar for the current user and sends them to the
 * server. Tapping the avatar opens a chooser, and its gallery or camera result goes through a
 * system crop activity. The cropped bitmap is saved to the external cache, scaled into three files
 * and previewed. On commit, a multipart AsyncHttpClient post uploads the avatar files while the
 * name and gender go out in parallel through the shared Volley queue. The photo files and the
 * loading dialog are fields shared by these callbacks.
 */
package com.veltetro.zishubroadcast.business.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.broadcast.HomeFragment;
import com.veltetro.zishubroadcast.business.common.ChoosePhotoDialog;
import com.veltetro.zishubroadcast.entity.Base;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.entity.Data;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.AlertHelper;
import com.veltetro.zishubroadcast.util.CircleTransform;
import com.veltetro.zishubroadcast.util.FileUtil;
import com.veltetro.zishubroadcast.util.Utils;
import com.veltetro.zishubroadcast.view.LoadingDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * @title 完善信息
 */
public class CompleteFragment extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Created lazily by getInstance and then reused for every later call.
     */
    private static CompleteFragment completeFragment = null;
    EditText name;
    ImageView img;
    Button commit;
    RadioButton male, female;
    RadioGroup gender;

    /**
     * Activity captured in onCreateView; later used for dialogs, the cache directory, Glide and
     * finishing the screen after a successful save.
     */
    FragmentActivity context;
    /**
     * 头像
     */
    String headimg;
    /**
     * Read from the form on commit and reused in setInfo's callback to update the in-memory user
     * once the server accepts them.
     */
    String _name;
    String _gender;


    /**
     * bigFile is set only after a crop succeeds, and whether it is non-null decides on commit if
     * the avatar upload runs; take_pic is the camera's output target.
     */
    File bigFile, midFile, smallFile, source, take_pic;
    /**
     * One dialog serves both requests: whichever callback runs first dismisses it, and the
     * isShowing check makes the later ones skip it.
     */
    LoadingDialog dialog;

    public static CompleteFragment getInstance() {
        if (completeFragment == null) {
            completeFragment = new CompleteFragment();
        }
        return completeFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View v = inflater.inflate(R.layout.fragment_complete, container, false);
        initView(v);
        return v;
    }

    private void initView(View v) {
        name = (EditText) v.findViewById(R.id.name);
        img = (ImageView) v.findViewById(R.id.user_icon);
        commit = (Button) v.findViewById(R.id.commit);
        male = (RadioButton) v.findViewById(R.id.complete_male);
        female = (RadioButton) v.findViewById(R.id.complete_female);
        gender = (RadioGroup) v.findViewById(R.id.gender);
        img.setOnClickListener(this);
        commit.setOnClickListener(this);
        gender.setOnCheckedChangeListener(this);
        // Male label starts bold, the same styling onCheckedChanged applies when the male button
        // is selected.
        male.getPaint().setFakeBoldText(true);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                _name = name.getText().toString();
                // Any state other than male checked, including neither button checked, is sent as
                // gender "1".
                if (male.isChecked()) {
                    _gender = "0";
                } else {
                    _gender = "1";
                }
                // Only an exactly empty name is rejected; whitespace-only text passes.
                if ("".equals(_name)) {
                    AlertHelper.showToast("请输入昵称");
                    return;
                }
                dialog = new LoadingDialog(context);
                dialog.show();
                // Avatar upload and info save are both started here without waiting for each
                // other, so either may finish first.
                if (bigFile != null) {
                    //设置用户头像
                    setUserLogo();
                }
                //保存个人信息
                setInfo();
                break;
            case R.id.user_icon:
                ChoosePhotoDialog choosePhotoDialog = new ChoosePhotoDialog(context, new ChoosePhotoDialog.ChooseCallback() {
                    @Override
                    public void xiangce() {
                        Intent it = new Intent(Intent.ACTION_PICK);
                        it.setType("image/*"); // 相片类型
                        startActivityForResult(it, 1001);
                    }

                    @Override
                    public void camera() {
                        try {
                            // Cache directory is created if needed because the camera app writes
                            // the photo there through EXTRA_OUTPUT.
                            File f = new File(context.getExternalCacheDir().getAbsolutePath());
                            if (!f.exists()) {
                                f.mkdirs();
                            }
                            Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
                            // Kept in a field because, with EXTRA_OUTPUT set, onActivityResult
                            // reads the camera photo from this file rather than from the result
                            // intent.
                            take_pic = new File(f, "take_pic.jpg");
                            Uri u = Uri.fromFile(take_pic);
                            getImageByCamera.putExtra("orientation", 0);
                            getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, u);
                            startActivityForResult(getImageByCamera, 1002);
                        } catch (ActivityNotFoundException e) {
                            // A missing camera app is only logged, so the chooser simply yields no
                            // photo.
                            Utils.log(e.getMessage());
                        }
                    }
                });
                choosePhotoDialog.show();
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery (1001) and camera (1002) results both lead into the same square crop; cancelled
        // picks fall through and do nothing.
        if (resultCode == FragmentActivity.RESULT_OK) {
            if (requestCode == 1001 || requestCode == 1002) {
                Uri uri = null;
                if (requestCode == 1001) {
                    uri = data.getData();
                } else if (requestCode == 1002) {
                    uri = Uri.fromFile(take_pic);
                }
                Intent intent = new Intent();
                intent.setAction("com.android.camera.action.CROP");
                intent.setDataAndType(uri, "image/*");
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                // Crop asks for a 1:1, 180 by 180 image returned inline in the "data" extra, which
                // is why the 200 branch reads a Bitmap from the intent.
                intent.putExtra("outputX", 180);
                intent.putExtra("outputY", 180);
                intent.putExtra("return-data", true);
                try {
                    startActivityForResult(intent, 200);
                } catch (ActivityNotFoundException e) {
                    Utils.log(e.getMessage());
                }
            }
        }
        // Checked on its own because the crop's code 200 is not one of the pick codes handled
        // above.
        if (requestCode == 200) {
            if (resultCode == FragmentActivity.RESULT_OK) {
                Bitmap bm = data.getParcelableExtra("data");
                // Fixed names in the external cache are overwritten by each crop, so only the
                // latest avatar is kept.
                source = new File(context.getExternalCacheDir(), "source.jpg");
                FileUtil.saveBitmap(source, bm);
                bigFile = new File(context.getExternalCacheDir(), "big.jpg");
                midFile = new File(context.getExternalCacheDir(), "mid.jpg");
                smallFile = new File(context.getExternalCacheDir(), "small.jpg");
                // Three images are derived from the same source with size arguments 180, 50 and
                // 30, feeding the upload fields bigimg, midlimg and smallimg.
                Utils.transImage(source.getAbsolutePath(), bigFile.getAbsolutePath(), 180, 180, 100);
                Utils.transImage(source.getAbsolutePath(), midFile.getAbsolutePath(), 50, 50, 100);
                Utils.transImage(source.getAbsolutePath(), smallFile.getAbsolutePath(), 30, 30, 100);
                // Caching is off because source.jpg keeps the same path across crops, and a cached
                // entry for that path could show an earlier picture.
                Glide.with(context).load(source).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).transform(new CircleTransform(context)).into(img);
            }
        }
    }

    /**
     * 保存编辑
     */
    private void setInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("username", _name);
        params.put("gender", _gender);
        params.put("uid", App.getCurrentUser().id + "");
        RequestHelper<Base> requestHelper = new RequestHelper<>(Conf.completeInfo, params, Base.class, new Response.Listener<Base>() {
            @Override
            public void onResponse(Base response) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Status 2 counts as success: only then are the gender (parsed back from "0" or
                // "1") and the username written to the in-memory user and the host activity
                // closed.
                if (response.status == 2) {
                    App.getCurrentUser().gender = Integer.parseInt(_gender);
                    App.getCurrentUser().username = _name;
                    AlertHelper.showToast("设置成功");
                    context.finish();
                } else {
                    // Any other status shows the server's message and leaves the form open for
                    // another try.
                    AlertHelper.showToast(response.message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertHelper.showToast("网络异常");
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        App.queue.add(requestHelper);
    }

    /**
     * 设置用户头像
     */
    private void setUserLogo() {
        AsyncHttpClient client = new AsyncHttpClient();
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        // Putting a File can throw when the file is missing; the error is logged and the post
        // still goes out with the remaining parameters.
        try {
            params.put("bigimg", bigFile);
            params.put("midlimg", midFile);
            params.put("smallimg", smallFile);
        } catch (Exception e) {
            Utils.log(e.getMessage());
        }
        params.put("verifysignature", Utils.getSignature());
        params.put("uid", App.getCurrentUser().id + "");
        client.post(Conf.URL + Conf.uploadImg, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Temporary images, including the camera shot, are deleted only after a successful
                // upload; after a failure they stay in the cache.
                if (bigFile != null && bigFile.exists()) {
                    bigFile.delete();
                }
                if (midFile != null && midFile.exists()) {
                    midFile.delete();
                }
                if (source != null && source.exists()) {
                    source.delete();
                }
                if (smallFile != null && smallFile.exists()) {
                    smallFile.delete();
                }
                if (take_pic != null && take_pic.exists()) {
                    take_pic.delete();
                }
                Utils.log(response.toString());
                // The response is parsed with Gson so its data field can become the user's image,
                // and then the home screen is told to refresh its avatar.
                Data.BaseUserLogo logo = new Gson().fromJson(response.toString(), Data.BaseUserLogo.class);
                App.getCurrentUser().userimg = logo.data;
                HomeFragment.getInstance().setTrueUserlogo();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish follows both success and failure, so the dialog is closed either way.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        TextPaint male_p, female_p;
        male_p = male.getPaint();
        female_p = female.getPaint();
        // Bold marks the selected gender; any id other than the male button counts as female.
        if (checkedId == R.id.complete_male) {
            male_p.setFakeBoldText(true);
            female_p.setFakeBoldText(false);
        } else {
            male_p.setFakeBoldText(false);
            female_p.setFakeBoldText(true);
        }
    }
}
