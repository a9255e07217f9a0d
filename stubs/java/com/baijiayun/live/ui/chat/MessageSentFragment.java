// Stand-in for the live-class SDK (not served by the registries here): a plain fragment.
package com.baijiayun.live.ui.chat;

import android.support.v4.app.Fragment;

public class MessageSentFragment extends Fragment {
    public static MessageSentFragment newInstance() {
        return new MessageSentFragment();
    }
}
