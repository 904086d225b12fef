/*
 * Collects a free-text feedback message and posts it to Conf.feedback through the shared Volley
 * queue. A text watcher updates a character counter as the user types. feedbackClick sends both
 * the right-hand button and the commit button to feedback(), which rejects empty text, attaches
 * the user id only when someone is logged in, and closes the screen when the server reports status
 * 2.
 */
package com.veltetro.zishubroadcast.business.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.entity.Base;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.request.RequestHelper;
import com.veltetro.zishubroadcast.util.AlertHelper;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends AppCompatActivity {

    Context context = this;
    EditText content;
    TextView count;
    String _content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initView();
    }

    private void initView() {
        content = (EditText) findViewById(R.id.feedback_content);
        count = (TextView) findViewById(R.id.feedback_count);
        // Only afterTextChanged does work; the other two callbacks are required by TextWatcher.
        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the current length over 50; for example, 12 characters display as "12/50".
                // This counter is display only.
                count.setText(content.getText().toString().length() + "/50");
            }
        });
    }

    public void feedbackClick(View v) {
        switch (v.getId()) {
            // The left button closes the screen without sending anything.
            case R.id.left:
                finish();
                break;
            case R.id.right:
                // 提交反馈
                feedback();
                break;
            case R.id.feedback_commit:
                feedback();
                break;
        }
    }

    private void feedback() {
        _content = content.getText().toString();
        // Only an exactly empty string is rejected, so whitespace-only text is still sent.
        if ("".equals(_content)) {
            AlertHelper.showToast("输入反馈内容");
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("content", _content);
            // Logged-out users send feedback without a uid.
            if (App.isLogin()) {
                params.put("uid", App.getCurrentUser().id + "");
            }
            RequestHelper<Base> doFeedback = new RequestHelper<>(Conf.feedback, params, Base.class, new Response.Listener<Base>() {
                @Override
                public void onResponse(Base response) {
                    // On status 2 the screen closes after the thank-you toast; any other status
                    // shows the server's message and keeps the text for another try.
                    if (response.status == 2) {
                        AlertHelper.showToast("感谢您的反馈");
                        finish();
                    } else {
                        AlertHelper.showToast(response.message);
                    }
                }
            }, null);
            App.queue.add(doFeedback);
        }
    }
}
