/*
 * Pairs a conversation with the messages in it whose receipt counts changed; both are final, set
 * once in the constructor and returned as passed, the list without a copy.
 */
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;

import java.util.List;

/** The receipt counts of the user's own messages changed. */
public class MessageReceiptStatusChangeEvent {
    private final Conversation conversation;
    private final List<Message> messages;

    public MessageReceiptStatusChangeEvent(Conversation conversation, List<Message> messages) {
        this.conversation = conversation;
        this.messages = messages;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public List<Message> getMessages() {
        return messages;
    }
}
