/*
 * Base of all message payloads: it keeps the payload's type out of the JSON, since that field is
 * transient, and holds a JSON object of app extras made on the first setter call. toJsonElement
 * hands the object to ExtrasUtil, and toJson renders that tree as text. fromJson goes the other
 * way: it maps a ContentType to a subclass, lets ExtrasUtil build it, then sets the type again.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.message.ExtrasUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/** What a message carries; its JSON is the message body's msg_body. */
public abstract class MessageContent {
    protected transient ContentType contentType;
    protected JsonObject extras;

    protected MessageContent(ContentType contentType) {
        this.contentType = contentType;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setNumberExtra(String key, Number value) {
        // addProperty replaces an earlier value under the same key, so setting k to 1 and then k
        // to "a" keeps only "a"; a null value is stored as JSON null.
        extras().addProperty(key, value);
    }

    public void setStringExtra(String key, String value) {
        extras().addProperty(key, value);
    }

    public void setBooleanExtra(String key, Boolean value) {
        extras().addProperty(key, value);
    }

    public void setExtras(Map<String, String> values) {
        // Entries are added one by one, so extras not named in the map stay; a null map throws on
        // entrySet.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            extras().addProperty(entry.getKey(), entry.getValue());
        }
    }

    private JsonObject extras() {
        if (extras == null) {
            extras = new JsonObject();
        }
        return extras;
    }

    public JsonElement toJsonElement() {
        return ExtrasUtil.toJsonTree(this);
    }

    public String toJson() {
        return toJsonElement().toString();
    }

    /** The content of the given type that the JSON describes; null for a type this version has no content for. */
    public static MessageContent fromJson(JsonElement json, ContentType type) {
        Class<? extends MessageContent> contentClass;
        switch (type) {
            case text:
                contentClass = TextContent.class;
                break;
            case image:
                contentClass = ImageContent.class;
                break;
            case voice:
                contentClass = VoiceContent.class;
                break;
            case file:
                contentClass = FileContent.class;
                break;
            case location:
                contentClass = LocationContent.class;
                break;
            case custom:
                contentClass = CustomContent.class;
                break;
            case prompt:
                contentClass = PromptContent.class;
                break;
            case eventNotification:
                contentClass = EventNotificationContent.class;
                break;
            // video and unknown reach this branch and yield null; a null type throws before the
            // switch picks a case.
            default:
                return null;
        }
        MessageContent content = ExtrasUtil.fromJson(json, contentClass);
        // The transient type is not read from JSON, so it is set here to the requested type.
        if (content != null) {
            content.contentType = type;
        }
        return content;
    }
}
