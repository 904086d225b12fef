/*
 * Shows the app's version name and a set of contact actions. onCreate reads the version from the
 * package manager. aboutClick dispatches on the clicked view's id: it either closes the screen or
 * starts an intent that opens the website, opens the dialer, or lets the user pick a mail app.
 */
package com.veltetro.zishubroadcast.business.common;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.util.Utils;

public class AboutActivity extends AppCompatActivity {
    TextView version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        version=(TextView)findViewById(R.id.about_version);
        //版本号
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),0);
            version.setText("版本："+info.versionName);
        } catch (Exception e) {
            Utils.log(e.getMessage());
        }
    }

    public void aboutClick(View view){
        Intent intent=null;
        // Ids not listed do nothing. ACTION_DIAL opens the dialer with the number filled in rather
        // than placing the call, and the mail intent is wrapped in a chooser so the user picks the
        // app.
        switch (view.getId()){
            case R.id.left:
                this.finish();
                break;
            case R.id.about_web:
                Uri uri = Uri.parse("http://www.company.example");
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            case R.id.about_phone:
                uri = Uri.parse("tel:010-00000000-0000");
                intent = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(intent);
                break;
            case R.id.about_email:
                uri = Uri.parse("mailto:service@company.example");
                intent = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(Intent.createChooser(intent, "请选择邮件类应用"));
                break;
        }
    }
}
