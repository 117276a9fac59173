package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import com.google.gson.annotations.SerializedName;

/** A line the library shows in a conversation in place of a message, such as a retracted one. */
public class PromptContent extends MessageContent {
    @SerializedName("prompt_text")
    private String promptText;
    @SerializedName("prompt_type")
    private PromptType promptType;

    public enum PromptType {
        message_retract
    }

    PromptContent() {
        super(ContentType.prompt);
    }

    public PromptContent(String promptText, PromptType promptType) {
        super(ContentType.prompt);
        this.promptText = promptText;
        this.promptType = promptType;
    }

    public String getPromptText() {
        return promptText;
    }

    public PromptType getPromptType() {
        return promptType;
    }
}
