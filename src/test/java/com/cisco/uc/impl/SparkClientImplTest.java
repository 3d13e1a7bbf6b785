package com.cisco.uc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cisco.uc.AuthenticatorBase;
import com.cisco.uc.MessagesManager;
import com.cisco.uc.SparkClient;

import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.Preferences;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SparkClientImplTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final Events events = new Events();
  private StubServer stub;
  private SparkClientImpl client;

  @Before
  public void setUp() throws Exception {
    stub = StubServer.start();
    client = signIn(stub, events, sessionToken(stub));
    events.clear();
  }

  @After
  public void tearDown() {
    client.terminate();
    stub.stop();
  }

  /** The session token the login route hands out, as the app's sign-in gets it. */
  static String sessionToken(StubServer stub) throws Exception {
    Preferences.putString(ApiClient.KEY_SERVER, stub.url());
    String token = new JSONObject(ApiClient.getInstance().call("login", "{\"user\":\"alice\",\"password\":\"secret\"}")).getString("token");
    Preferences.putString(ApiClient.KEY_TOKEN, token);
    return token;
  }

  /**
   * A client started as the app starts it, with the token and the identity service the configuration names;
   * returns once its sign-in has ended.
   */
  static SparkClientImpl signIn(StubServer stub, Events events, final String token) throws Exception {
    System.loadLibrary("sparkclient");
    SparkClientContext context = new SparkClientContext();
    context.ciUrl = new JSONObject(ApiClient.getInstance().call("config", null)).getString("ciUrl");
    SparkClientImpl client = new SparkClientImpl(RuntimeEnvironment.getApplication(), new AuthenticatorBase() {
      @Override
      public String getAccessToken() {
        return token;
      }
    }, context);
    client.registerDelegate(events, Looper.getMainLooper());
    for (int i = 0; i < 200 && events.isEmpty(); i++) {
      Thread.sleep(10);
      idle();
    }
    return client;
  }

  @Test
  public void signsInWithTheSessionTokenListensAndTerminatesTwice() throws Exception {
    int receivers = connectivityReceivers();
    SparkClientImpl other = signIn(stub, events, sessionToken(stub));

    assertEquals(Arrays.asList("signedIn"), events);
    assertTrue(other.isLoggedIn());
    assertEquals("alice@example.com", other.getContactManager().getSelf().getEmail());
    assertNotNull(other.getConversationManager());
    assertNotNull(other.getImageManager());
    assertNotNull(other.getContactManager());
    assertEquals(receivers + 1, connectivityReceivers());

    other.terminate();
    other.terminate();
    assertFalse(other.isLoggedIn());
    assertEquals(receivers, connectivityReceivers());

    // A token the login route did not hand out is refused.
    events.clear();
    SparkClientImpl refused = signIn(stub, events, "not-handed-out");
    assertEquals(Arrays.asList("failed 401"), events);
    assertFalse(refused.isLoggedIn());
    refused.terminate();
  }

  @Test
  public void pushedCommentReachesDelegateAndConversation() throws Exception {
    assertTrue(client.handlePushNotification(Collections.singletonMap("d", payload("m1", "2021-03-04T05:06:07.008Z").toString())));
    idle();
    assertEquals(Arrays.asList("received Hi from Ann Lee in room-7"), events);
    MessagesManager messages = client.getMessagesManager();
    assertEquals("m1", messages.getLastMessage("room-7").getMessageId());

    // Messages are kept in publish order: an earlier one goes first, an unreadable time (0) first of all.
    client.handlePushNotification(Collections.singletonMap("d", payload("m0", "2020-01-01T00:00:00.000Z").toString()));
    client.handlePushNotification(Collections.singletonMap("d", payload("mx", "2021-03-04T05:06:07Z").toString()));
    assertEquals(0, messages.getMessageIndex("room-7", "mx"));
    assertEquals(1, messages.getMessageIndex("room-7", "m0"));
    assertEquals(2, messages.getMessageIndex("room-7", "m1"));
  }

  @Test
  public void pushWithoutCompleteCommentIsRefused() throws Exception {
    JSONObject noKey = payload("m1", "2021-03-04T05:06:07.008Z");
    noKey.remove("encryptionKeyUrl");
    JSONObject otherType = payload("m2", "2021-03-04T05:06:07.008Z");
    otherType.getJSONObject("object").put("objectType", "activity");
    String[] refused = {noKey.toString(), otherType.toString(), payload("", "2021-03-04T05:06:07.008Z").toString(), "{\"id\":"};
    for (String d : refused) {
      assertFalse(d, client.handlePushNotification(Collections.singletonMap("d", d)));
    }
    assertFalse(client.handlePushNotification(Collections.singletonMap("e", refused[0])));
    idle();
    assertEquals(0, events.size());
    assertEquals(0, client.getMessagesManager().getMessagesCount("room-7"));
  }

  @Test
  public void connectivityBroadcastTellsCoreOfChanges() {
    NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, null);
    connect(wifi);
    assertEquals(Arrays.asList("net 0", "net 1"), events);
    assertTrue(client.isMercuryConnected());
    connect(wifi);
    assertEquals(0, events.size());
    connect(null);
    assertEquals(Arrays.asList("net 0"), events);
    assertFalse(client.isMercuryConnected());
    connect(null);
    assertEquals(0, events.size());
    connect(wifi);
    assertEquals(Arrays.asList("net 1"), events);
    connect(network(ConnectivityManager.TYPE_WIFI, "other"));
    assertEquals(Arrays.asList("net 0", "net 1"), events);
  }

  private void connect(NetworkInfo network) {
    events.clear();
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    idle();
  }

  private static NetworkInfo network(int type, String extra) {
    NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    shadowOf(info).setExtraInfo(extra);
    return info;
  }

  private int connectivityReceivers() {
    int count = 0;
    for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
      count += w.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION) ? 1 : 0;
    }
    return count;
  }

  private static JSONObject payload(String id, String published) throws Exception {
    return new JSONObject().put("id", id).put("encryptionKeyUrl", "kms://keys/1").put("published", published)
      .put("actor", new JSONObject().put("entryUUID", "u-ann"))
      .put("object", new JSONObject().put("objectType", "comment").put("displayName", "Hi"))
      .put("target", new JSONObject().put("id", "https://conversations.test/conversations/room-7"));
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static class Events extends ArrayList<String> implements SparkClient.SparkClientDelegate {
    @Override public void onSignedIn() { add("signedIn"); }
    @Override public void onSignedOut() { add("signedOut"); }
    @Override public void onNetworkStatusChanged(int status) { add("net " + status); }
    @Override public void onInitializationFailed(int reason) { add("failed " + reason); }

    @Override
    public void onReceivedMessage(String message, String from, String conversationId, String senderId, String alertType) {
      add("received " + message + " from " + from + " in " + conversationId);
    }
  }
}
