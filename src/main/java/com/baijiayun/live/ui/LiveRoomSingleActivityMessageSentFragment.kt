/*
 * Each invocation of this singleton function object returns the result of
 * MessageSentFragment.newInstance().
 */
package com.baijiayun.live.ui

import com.baijiayun.live.ui.chat.MessageSentFragment

internal object LiveRoomSingleActivityMessageSentFragment : () -> MessageSentFragment {
    override fun invoke(): MessageSentFragment = MessageSentFragment.newInstance()
}
