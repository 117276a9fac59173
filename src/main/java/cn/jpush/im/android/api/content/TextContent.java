/*
 * Plain text payload; the package-private no-argument constructor sets only the type and leaves
 * text null, while the public one stores the given string.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

public class TextContent extends MessageContent {
    private String text;

    TextContent() {
        super(ContentType.text);
    }

    public TextContent(String text) {
        super(ContentType.text);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
