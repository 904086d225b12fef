/*
 * Shows the static help layout; helpClick, wired from the layout, closes the screen when the left
 * button is tapped and ignores every other id.
 */
package com.veltetro.zishubroadcast.business.common;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.veltetro.zishubroadcast.R;

/**
 * 帮助
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }

    public void helpClick(View view) {
        switch (view.getId()) {
            case R.id.left:
                this.finish();
                break;
        }
    }
}
