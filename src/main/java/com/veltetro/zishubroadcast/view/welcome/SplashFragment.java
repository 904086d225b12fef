/*
 * Shows a splash screen with a round image loaded from the stored "img" URL and an enter button.
 * It opens MainActivity and finishes the host activity either when the button is tapped or when a
 * message sent with a two-second delay arrives. Tapping removes that pending message, and so does
 * destroying the view.
 */
package com.veltetro.zishubroadcast.view.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.MainActivity;
import com.veltetro.zishubroadcast.util.CircleTransform;

public class SplashFragment extends Fragment{
    Handler handler = new Handler(new MyHandler());

    class MyHandler implements Handler.Callback{
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    getActivity().finish();
                    break;
            }
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_splash, container, false);
        ImageView img = (ImageView) v.findViewById(R.id.img);
        TextView enter = (TextView) v.findViewById(R.id.enter);
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MainActivity.class));
                getActivity().finish();
                // Clearing message 0 keeps the delayed path from starting MainActivity a second
                // time after the tap has already done so.
                handler.removeMessages(0);
            }
        });
        handler.sendEmptyMessageDelayed(0, 2000);
        String url = App.sharedPreferences.getString("img","");
        if(!"".equals(url)){
            // Only a stored URL is rewritten, and every "/50/" segment changes, e.g.
            // ".../50/a.jpg" becomes ".../180/a.jpg"; an empty value is left as is, and Glide then
            // shows the logo placeholder or error image.
            url = url.replace("/50/","/180/");
        }
        Glide.with(getActivity())
                .load(url)
                .placeholder(R.mipmap.logo)
                .error(R.mipmap.logo)
                .transform(new CircleTransform(getActivity()))
                .crossFade()
                .into(img);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the pending message here means it cannot start MainActivity after this
        // fragment's view is gone.
        handler.removeMessages(0);
    }
}
