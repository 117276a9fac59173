/*
 * Custom content that holds a string-to-string map the app defines. setAllValues merges: keys it
 * shares with the existing map are overwritten and other keys stay.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import java.util.HashMap;
import java.util.Map;

/** Content the app defines: a map of its own values. */
public class CustomContent extends MessageContent {
    private Map<String, String> values = new HashMap<String, String>();

    public CustomContent() {
        super(ContentType.custom);
    }

    public void setAllValues(Map<? extends String, ? extends String> values) {
        this.values.putAll(values);
    }

    public Map<String, String> getAllValues() {
        // Returns the live map, not a copy, so changes the caller makes alter this content.
        return values;
    }
}
