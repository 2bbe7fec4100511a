/*
 * The third page: shows the connection state it is sent under code 8, and its button asks for the
 * instrument's clock to be set to the phone's, through the static request flags that
 * CommunicationActivity's timer turns into frames.
 */
package com.hc.NC3035.fragment;

import android.view.View;
import android.widget.TextView;

import com.hc.NC3035.R;
import com.hc.NC3035.activity.CommunicationActivity;
import com.hc.basiclibrary.ioc.OnClick;
import com.hc.basiclibrary.ioc.ViewById;
import com.hc.basiclibrary.viewBasic.BasFragment;

public class FragmentSet extends BasFragment {
    @ViewById(R.id.set_state)
    private TextView mStateTV;
    // Kept for a state that arrives before the view exists.
    private String mState;

    @Override
    public int setFragmentViewId() {
        return R.layout.fragment_set;
    }

    @Override
    public void initAll() {
        mStateTV.setText(mState);
    }

    @OnClick(R.id.set_time)
    private void onClick(View view) {
        CommunicationActivity.set_time_ti = 10;
        CommunicationActivity.set_time_blg = 1;
    }

    @Override
    public void readData(int status, Object data, byte[] bytes) {
        if (status == CommunicationActivity.FRAGMENT_STATE_CONNECT_STATE) {
            mState = (String) data;
            if (mStateTV != null) mStateTV.setText(mState);
        }
    }
}
