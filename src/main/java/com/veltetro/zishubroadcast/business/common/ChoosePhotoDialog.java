/*
 * A dialog offering three options: xiangce, camera and close. onCreate removes the title and sets
 * a transparent window background before setContentView, as requestWindowFeature requires.
 * initView then binds the three views and routes their clicks to onClick, which calls the matching
 * ChooseCallback method and dismisses the dialog.
 */
package com.veltetro.zishubroadcast.business.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.veltetro.zishubroadcast.R;

public class ChoosePhotoDialog extends Dialog implements View.OnClickListener {
    Context context;
    TextView xiangce;
    TextView camera;
    TextView close;
    ChooseCallback callback;

    /**
     * The callback must be non-null, because onClick calls it for the xiangce and camera options
     * without checking.
     */
    public ChoosePhotoDialog(Context context,ChooseCallback callback) {
        super(context);
        this.context=context;
        this.callback=callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_choose_photo);
        initView();
    }

    private void initView(){
        xiangce=(TextView)findViewById(R.id.xiangce);
        camera=(TextView)findViewById(R.id.camera);
        close=(TextView)findViewById(R.id.close);

        xiangce.setOnClickListener(this);
        camera.setOnClickListener(this);
        close.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.close:
                this.dismiss();
                break;
            case R.id.xiangce:
                // The callback runs before dismiss, so it fires while the dialog is still showing;
                // close dismisses without calling the callback at all.
                callback.xiangce();
                dismiss();
                break;
            case R.id.camera:
                callback.camera();
                dismiss();
                break;
        }
    }

    public interface ChooseCallback{
        void xiangce();
        void camera();
    }
}
