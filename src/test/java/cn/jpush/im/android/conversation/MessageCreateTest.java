/*
 * Checks, with alice logged in, that each create call on a single or group conversation stores the
 * message at once and that reading it back through getAllMessage yields the same id, content and
 * metadata. The tests follow how the conversation's latest message, latest text and latest type
 * track each new message. They also check that oversized or missing files and null content are
 * refused with nothing stored, that group messages keep their at-list while single ones drop it,
 * and that creation gives null after logout.
 */
package cn.jpush.im.android.conversation;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import cn.jpush.im.android.ImTestCase;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.*;
import cn.jpush.im.android.api.enums.*;
import cn.jpush.im.android.api.exceptions.JMFileSizeExceedException;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.chatroom.GroupMember;
import cn.jpush.im.android.chatroom.MessageImpl;

import imserver.ImServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Creating outgoing messages: each kind is stored, read back from its table, and becomes the latest. */
public class MessageCreateTest extends ImTestCase {
    /**
     * Files go in the application's cache directory so they exist as real files for the content
     * classes to measure.
     */
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    /**
     * Asserts the conversation holds exactly one message and returns it.
     */
    private static Message only(Conversation c) {
        List<Message> all = c.getAllMessage();
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void textMessageIsStoredAndBecomesLatest() {
        Conversation c = JMessageClient.createSingleConversation("bob", null);
        Message sent = c.createSendTextMessage("hi");
        // Read back through the table, not the returned object, so the checks below test what was
        // stored.
        Message stored = only(c);
        assertEquals(sent.getId(), stored.getId());
        assertEquals("hi", ((TextContent) stored.getContent()).getText());
        assertEquals(MessageDirect.send, stored.getDirect());
        assertEquals(MessageStatus.created, stored.getStatus());
        assertEquals(ConversationType.single, stored.getTargetType());
        assertEquals("bob", stored.getTargetID());
        assertEquals("alice", stored.getFromID());
        assertEquals("Alice", stored.getFromName());
        // The create time survives the round trip and is also the conversation's last message
        // date.
        assertEquals(sent.getCreateTime(), stored.getCreateTime());
        // assertSame: the latest message is the very object creation returned, not a reloaded
        // copy.
        assertSame(sent, c.getLatestMessage());
        assertEquals("hi", c.getLatestText());
        assertEquals(sent.getCreateTime(), c.getLastMsgDate());
    }

    @Test
    public void mediaMessagesKeepTheirFiles() throws Exception {
        Conversation c = JMessageClient.createSingleConversation("bob", null);
        File png = new File(dir, "pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 3x2 PNG, so the image content can read width, height and format from the
            // file.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File voice = new File(dir, "v.amr");
        try (FileOutputStream out = new FileOutputStream(voice)) {
            // Three bytes; the stored file size below must equal this count.
            out.write(new byte[]{1, 2, 3});
        }
        c.createSendImageMessage(png);
        c.createSendVoiceMessage(voice, 7);
        // The voice file is reused as a file message, with its display name given separately.
        Message file = c.createSendFileMessage(voice, "notes.amr");
        // Messages come back in creation order: image, voice, file.
        List<Message> all = c.getAllMessage();
        ImageContent image = (ImageContent) all.get(0).getContent();
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        assertEquals("png", image.getFormat());
        assertEquals(png.getAbsolutePath(), image.getLocalPath());
        // The duration of 7 given at creation is kept.
        assertEquals(7, ((VoiceContent) all.get(1).getContent()).getDuration());
        FileContent stored = (FileContent) all.get(2).getContent();
        assertEquals("notes.amr", stored.getFileName());
        assertEquals(3, stored.getFileSize());
        assertEquals(ContentType.file, all.get(2).getContentType());
        assertSame(file, c.getLatestMessage());
        // The latest type follows the last created message, the file.
        assertEquals(ContentType.file, c.getLatestType());
    }

    @Test
    public void oversizedOrMissingFilesAreRefused() throws Exception {
        Conversation c = JMessageClient.createSingleConversation("bob", null);
        File big = new File(dir, "big.bin");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // One byte over MAX_FILE_SIZE, so the size check is hit at its boundary; the same file
            // is cut to exactly the limit further down.
            raf.setLength(FileContent.MAX_FILE_SIZE + 1);
        }
        assertThrows(JMFileSizeExceedException.class, () -> c.createSendFileMessage(big, "big.bin"));
        assertThrows(FileNotFoundException.class, () -> c.createSendImageMessage(new File(dir, "none.png")));
        // Null content gives null rather than an exception.
        assertNull(c.createSendMessage(null));
        // None of the three refused calls left a row or set a latest message.
        assertTrue(c.getAllMessage().isEmpty());
        assertNull(c.getLatestMessage());
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            raf.setLength(FileContent.MAX_FILE_SIZE);
        }
        // A file of exactly MAX_FILE_SIZE is accepted, so the limit is inclusive.
        assertEquals(FileContent.MAX_FILE_SIZE, ((FileContent) c.createSendFileMessage(big, "b").getContent()).getFileSize());
    }

    @Test
    public void locationCustomAndFromNameRoundTrip() {
        Conversation c = JMessageClient.createSingleConversation("bob", null);
        // 31.5 and 121.25 are exact in binary, which is why the reads below compare with a delta
        // of 0.
        c.createLocationMessage(31.5, 121.25, 15, "Bund");
        // The second argument becomes the message's from-name in place of the account's display
        // name.
        c.createSendCustomMessage(Collections.singletonMap("k", "v"), "Boss");
        List<Message> all = c.getAllMessage();
        LocationContent place = (LocationContent) all.get(0).getContent();
        assertEquals(31.5, place.getLatitude(), 0);
        assertEquals(121.25, place.getLongitude(), 0);
        assertEquals(15, place.getScale());
        assertEquals("Bund", place.getAddress());
        assertEquals(Collections.singletonMap("k", "v"), ((CustomContent) all.get(1).getContent()).getAllValues());
        assertEquals("Boss", all.get(1).getFromName());
        // With a custom message as the latest, the latest text is empty.
        assertEquals("", c.getLatestText());
    }

    @Test
    public void groupMessagesCarryTheirAtList() {
        // A group made on the server by alice with bob and carol passed in; its id names the group
        // conversation.
        long gid = ImServer.createGroup(alice, "Team", bob, carol);
        Conversation group = JMessageClient.createGroupConversation(gid);
        // Only the user id is set, since the at-list is compared as a list of ids.
        GroupMember b = new GroupMember();
        b.setUserID(bob);
        group.createSendMessage(new TextContent("@bob"), Collections.singletonList(b), null);
        group.createSendMessageAtAllMember(new TextContent("@all"), null);
        List<Message> all = group.getAllMessage();
        MessageImpl atBob = (MessageImpl) all.get(0);
        MessageImpl atAll = (MessageImpl) all.get(1);
        // The at-list holds bob's id and the message is not marked at-all.
        assertEquals(Arrays.asList(bob), atBob.getAtList());
        assertFalse(atBob.isAtAll());
        assertTrue(atAll.isAtAll());
        assertEquals(ConversationType.group, atAll.getTargetType());
        assertEquals(String.valueOf(gid), atAll.getTargetID());
        assertEquals("@all", group.getLatestText());

        Conversation single = JMessageClient.createSingleConversation("bob", null);
        // The same at-list on a single conversation is not kept: the stored message has none.
        single.createSendMessage(new TextContent("x"), Collections.singletonList(b), null);
        assertNull(((MessageImpl) only(single)).getAtList());
    }

    @Test
    public void nothingIsCreatedAfterLogout() {
        Conversation c = JMessageClient.createSingleConversation("bob", null);
        // After logout both the message and the conversation calls return null instead of
        // throwing.
        JMessageClient.logout();
        assertNull(c.createSendTextMessage("late"));
        assertNull(JMessageClient.createSingleConversation("bob", null));
    }
}
