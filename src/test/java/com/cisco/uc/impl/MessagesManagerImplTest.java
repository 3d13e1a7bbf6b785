package com.cisco.uc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cisco.uc.Message;
import com.cisco.uc.MessagesManager;
import com.cisco.uc.SendFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MessagesManagerImplTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final Events events = new Events();
  private StubServer stub;
  private SparkClientImpl client;
  private MessagesManager messages;

  @Before
  public void setUp() throws Exception {
    stub = StubServer.start();
    client = SparkClientImplTest.signIn(stub, new SparkClientImplTest.Events(), SparkClientImplTest.sessionToken(stub));
    messages = client.getMessagesManager();
  }

  @After
  public void tearDown() {
    client.terminate();
    stub.stop();
  }

  @Test
  public void postedMessagesAreQueriedAndToldOnTheLooper() {
    messages.setDelegate(events, Looper.getMainLooper());
    group("c1");
    messages.postMessageToConversation("c1", "hello", null, null);
    messages.postMessageToConversation("c1", "world", null, null);
    assertEquals(0, events.size());
    idle();
    String first = messages.getMessageAt("c1", 0).getMessageId();
    String second = messages.getMessageAt("c1", 1).getMessageId();
    assertEquals(Arrays.asList("arrived c1 [0, 1]", "sent c1 0 " + first, "sent c1 1 " + second), events);

    assertEquals(2, messages.getMessagesCount("c1"));
    assertEquals("hello", messages.getMessageAt("c1", first).getMessageText());
    assertEquals(Arrays.asList("hello", "world"), texts(messages.getMessageRange("c1", 0, 5)));
    assertEquals(Arrays.asList("world"), texts(messages.getMessageRange("c1", second, 5)));
    assertEquals(1, messages.getMessageIndex("c1", second));
    assertEquals("world", messages.getLastMessage("c1").getMessageText());

    events.clear();
    messages.toggleMessageFlag("flagged", first);
    messages.postMessageToConversation("c1", "again", null, null);
    idle();
    assertEquals(Arrays.asList("updated c1 [0]", "arrived c1 [2]", "sent c1 2 " + messages.getMessageAt("c1", 2).getMessageId()), events);

    events.clear();
    messages.deleteMessage(first);
    idle();
    assertEquals(Arrays.asList("invalidated c1"), events);
    assertEquals("world", messages.getMessageAt("c1", 0).getMessageText());
  }

  @Test
  public void weakDelegatesAndTransfersWithoutLooper() throws Exception {
    List<String> dropped = new ArrayList<String>();
    WeakReference<Events> ref = addDropped(dropped);
    messages.setDelegate(events, null);
    for (int i = 0; i < 50 && ref.get() != null; i++) {
      System.gc();
      Thread.sleep(10);
    }
    assertNull(ref.get());

    group("c2");
    messages.postMessageToConversation("c2", "photo", new SendFile[] {new SendFile() { }}, null);
    String id = messages.getMessageAt("c2", 0).getMessageId();
    File file = new File(app.getCacheDir(), "photo.bin");
    messages.downloadAttachment("c2", id, 0, file.getPath());
    messages.downloadAttachment("c2", id, 1, file.getPath());
    assertEquals(Arrays.asList("upload 0 100", "download 0 0", "download 0 100", "complete 0 " + file.getPath(), "failed 1"), events);
    assertEquals(0, dropped.size());
  }

  /** The group conversation the messages go to: the core takes messages only for one it knows. */
  private void group(String id) {
    client.getConversationManager().createConversation(null, new String[] {"u-ann"}, false, id,
        conversation -> assertEquals(id, conversation.getConversationId()));
  }

  private WeakReference<Events> addDropped(final List<String> calls) {
    Events delegate = new Events() {
      @Override
      public boolean add(String event) {
        return calls.add(event);
      }
    };
    messages.setDelegate(delegate, null);
    return new WeakReference<Events>(delegate);
  }

  private static List<String> texts(Message[] range) {
    List<String> texts = new ArrayList<String>();
    for (Message message : range) {
      texts.add(message.getMessageText());
    }
    return texts;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static class Events extends ArrayList<String> implements MessagesManager.MessagesManagerDelegate {
    @Override public void onMessagesArrived(String c, int[] positions) { add("arrived " + c + " " + Arrays.toString(positions)); }
    @Override public void onMessagesUpdated(String c, int[] positions) { add("updated " + c + " " + Arrays.toString(positions)); }
    @Override public void onMessageSent(String c, int position, String newId, String oldId) { add("sent " + c + " " + position + " " + newId); }
    @Override public void onAllMessagesInvalidated(String c) { add("invalidated " + c); }
    @Override public void onDownloadProgress(String c, String m, int i, int percent) { add("download " + i + " " + percent); }
    @Override public void onUploadProgress(String c, String m, int i, int percent) { add("upload " + i + " " + percent); }
    @Override public void onDownloadComplete(String c, String m, int i, String name) { add("complete " + i + " " + name); }
    @Override public void onDownloadFailed(String c, String m, int i, int errorCode) { add("failed " + i); }
  }
}
