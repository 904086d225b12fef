/*
 * Bottom navigation bar built on a RadioGroup. The first two buttons bring MainActivity back and
 * record the chosen tab in the shared static App.check. The third button opens MoreDialog instead
 * of switching screens.
 */
package com.veltetro.zishubroadcast.business.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.R;
import com.veltetro.zishubroadcast.business.MainActivity;

public class NavFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {
    RadioGroup radioGroup;
    FragmentActivity context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_nav, container, false);
        radioGroup = (RadioGroup) view.findViewById(R.id.main_radio);
        radioGroup.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP finishes any activities above an existing MainActivity, so returning to a tab
        // does not pile up screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        switch (checkedId) {
            case R.id.main_check1:
                App.check = 0;
                context.startActivity(intent);
                break;
            case R.id.main_check2:
                context.startActivity(intent);
                App.check = 1;
                break;
            case R.id.main_check3:
                new MoreDialog(context).show();
                // Clearing the selection lets the third button be tapped again. clearCheck calls
                // this listener with -1, which matches no case.
                radioGroup.clearCheck();
                break;
        }
    }
}
