// Stand-in for the chat engine's native core, which cannot be had (with stubs/native/sparkcore.c): see the class comment.
package com.cisco.uc.stub;

import com.cisco.uc.Contact;
import com.cisco.uc.Conversation;
import com.cisco.uc.Message;
import com.cisco.uc.SendFile;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the chat engine's native core (part of the stand-in with SparkCore, MessagesCore and
 * stubs/native/sparkcore.c): the state of one client, kept in memory. Its conversations, their
 * messages in publish-time order, the snapshot each conversation was last frozen at, and the helper
 * objects of the Java layer that it calls back as the core would.
 */
final class ChatStore {
  private static final Map<Long, ChatStore> stores = new HashMap<Long, ChatStore>();
  private static long nextHandle = 1;

  final long handle;
  /** The signed-in user; the account the identity service names for the token, once signed in. */
  Person self = new Person("self", null, null);
  /** The people the identity service lists, by id. */
  final Map<String, Person> people = new HashMap<String, Person>();
  final Map<String, android.graphics.Bitmap> avatars = new HashMap<String, android.graphics.Bitmap>();
  final Map<String, Conv> conversations = new LinkedHashMap<String, Conv>();
  Object clientDelegate;
  Object messagesDelegate;
  boolean loggedIn;
  boolean online = true;
  /** The app is in the foreground (its power state). */
  boolean active = true;
  /** Pushed messages waiting until the core is signed in and online. */
  final List<Runnable> pushed = new ArrayList<Runnable>();
  String pushToken;
  String ciUrl;
  String token;

  private ChatStore(long handle) {
    this.handle = handle;
  }

  static synchronized ChatStore create() {
    ChatStore store = new ChatStore(nextHandle++);
    stores.put(store.handle, store);
    return store;
  }

  static synchronized ChatStore remove(Object owner) {
    return stores.remove((Long) get(owner, "m_handle"));
  }

  /**
   * The store of a SparkClientImpl or MessagesManagerImpl, by its m_handle. Once the client is shut
   * down, an empty, signed-out and offline one.
   */
  static synchronized ChatStore of(Object owner) {
    ChatStore store = stores.get((Long) get(owner, "m_handle"));
    if (store == null) {
      store = new ChatStore(0);
      store.online = false;
    }
    return store;
  }

  Conv conversation(String id, boolean oneToOne) {
    Conv conv = conversations.get(id);
    if (conv == null) {
      conv = new Conv(id, oneToOne);
      conv.contacts.add(self);
      conversations.put(id, conv);
    }
    return conv;
  }

  /** Adds a message in publish-time order; the first one announces its conversation. */
  void add(Conv conv, Msg msg) {
    int i = conv.messages.size();
    while (i > 0 && conv.messages.get(i - 1).published > msg.published) {
      i--;
    }
    conv.messages.add(i, msg);
    conv.hidden = false;
    if (conv.announced) {
      call(messagesDelegate, "onMessagesArrived", conv.id, new String[] {msg.id});
    } else {
      conv.announced = true;
      call(messagesDelegate, "onConversationsArrived", (Object) new String[] {conv.id});
    }
  }

  /** Sending succeeds at once while online: the message gets its server id. */
  void send(Conv conv, Msg msg) {
    if (!online || !msg.pending) {
      return;
    }
    String oldId = msg.id;
    msg.id = UUID.randomUUID().toString();
    msg.pending = false;
    call(messagesDelegate, "onMessageIdChanged", conv.id, msg.id, oldId);
  }

  void changed(Conv conv, Msg msg) {
    msg.revision++;
    call(messagesDelegate, "onMessagesChanged", conv.id, new String[] {msg.id});
  }

  /** Adds a person (id or email) to a conversation; a known one keeps their name and email. */
  Person join(Conv conv, String participant) {
    Person known = person(participant);
    return conv.contact(known != null ? known.id : participant, known != null ? known.email : participant, known != null ? known.name : null);
  }

  /** A known person by id or email, or null. */
  Person person(String idOrEmail) {
    for (Person p : people.values()) {
      if (p.id.equals(idOrEmail) || idOrEmail.equals(p.email)) {
        return p;
      }
    }
    for (Conv conv : conversations.values()) {
      for (Contact c : conv.contacts) {
        if (idOrEmail.equals(c.getContactId()) || idOrEmail.equals(c.getEmail())) {
          return (Person) c;
        }
      }
    }
    return null;
  }

  Conv conversationOf(String messageId) {
    for (Conv conv : conversations.values()) {
      if (conv.indexOf(messageId) >= 0) {
        return conv;
      }
    }
    return null;
  }

  static final class Conv implements Conversation {
    final String id;
    final boolean oneToOne;
    final List<Contact> contacts = new ArrayList<Contact>();
    final List<Msg> messages = new ArrayList<Msg>();
    /** Message id to revision at the last freeze; null before the first. */
    Map<String, Integer> frozen;
    boolean announced;
    /** A group's title; null for none. */
    String title;
    /** Off the user's list until a message arrives. */
    boolean hidden;
    /** Messages before this position were read by the user. */
    int read;
    int notificationState = 1;
    final Set<String> invited = new HashSet<String>();

    Conv(String id, boolean oneToOne) {
      this.id = id;
      this.oneToOne = oneToOne;
    }

    int indexOf(String messageId) {
      for (int i = 0; i < messages.size(); i++) {
        if (messages.get(i).id.equals(messageId)) {
          return i;
        }
      }
      return -1;
    }

    Msg find(String messageId) {
      int i = indexOf(messageId);
      return i < 0 ? null : messages.get(i);
    }

    Map<String, Integer> freeze() {
      Map<String, Integer> before = frozen;
      frozen = new HashMap<String, Integer>();
      for (Msg msg : messages) {
        frozen.put(msg.id, msg.revision);
      }
      return before;
    }

    Person contact(String id, String email, String name) {
      for (Contact c : contacts) {
        if (id.equals(c.getContactId())) {
          return (Person) c;
        }
      }
      Person person = new Person(id, email, name);
      contacts.add(person);
      return person;
    }

    @Override public String getConversationId() { return id; }
    @Override public List<Contact> getContactList() { return contacts; }
    @Override public boolean getOneToOne() { return oneToOne; }
    @Override public String getTitle() { return title; }

    @Override
    public Date getLastReadableActivityDate() {
      return new Date(messages.isEmpty() ? 0 : messages.get(messages.size() - 1).published);
    }
  }

  /** A text comment (type 1) with the files sent with it. */
  static final class Msg implements Message {
    String id;
    String text;
    final Person contact;
    final long published;
    final List<SendFile> files;
    final Set<String> flags = new HashSet<String>();
    int revision;
    boolean pending;

    Msg(String id, Person contact, String text, long published, SendFile[] files) {
      this.id = id;
      this.contact = contact;
      this.text = text;
      this.published = published;
      this.files = files == null ? new ArrayList<SendFile>() : Arrays.asList(files);
    }

    @Override public String getMessageId() { return id; }
    @Override public Contact getContact() { return contact; }
    @Override public String getMessageText() { return text; }
    @Override public int getType() { return 1; }
  }

  static final class Person implements Contact {
    final String id;
    final String email;
    final String name;

    Person(String id, String email, String name) {
      this.id = id;
      this.email = email;
      this.name = name;
    }

    @Override public String getContactId() { return id; }
    @Override public String getEmail() { return email; }
    @Override public String getDisplayName() { return name; }
  }

  // The core reaches the Java layer's private fields and helper classes, as JNI code does.

  static Object get(Object target, String field) {
    try {
      Field f = target.getClass().getDeclaredField(field);
      f.setAccessible(true);
      return f.get(target);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  static void set(Object target, String field, Object value) {
    try {
      Field f = target.getClass().getDeclaredField(field);
      f.setAccessible(true);
      f.set(target, value);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  static Object newInstance(String className) {
    try {
      java.lang.reflect.Constructor<?> c = Class.forName(className).getDeclaredConstructor();
      c.setAccessible(true);
      return c.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Calls a helper's method by name; nothing happens before the helper is set. */
  static void call(Object helper, String name, Object... args) {
    if (helper == null) {
      return;
    }
    for (Method m : helper.getClass().getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        try {
          m.setAccessible(true);
          m.invoke(helper, args);
          return;
        } catch (InvocationTargetException e) {
          throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    throw new IllegalStateException("no " + name + " on " + helper.getClass());
  }
}
