/*
 * Stand-in for the chat engine's native core, which cannot be had: the JNI functions behind every
 * native method of com.cisco.uc.impl.SparkClientImpl (but checkIsUserDBCorrupt, which nothing calls),
 * MessagesManagerImpl (but fetchMoreOldMessages, which nothing calls) and ConversationManagerImpl.
 * Each hands its call, with the object it was called on, to the same-named static method of the
 * stand-in's Java classes com.cisco.uc.stub.SparkCore, MessagesCore and ConversationsCore (in stubs/), which keep the
 * conversations and messages in memory, and returns its result. The Maven build compiles this file
 * with gcc into target/native/libsparkclient.so; the code creating SparkClientImpl loads it with
 * System.loadLibrary("sparkclient").
 */
#include <jni.h>

#define O "Ljava/lang/Object;"
#define S "Ljava/lang/String;"
#define MSG "Lcom/cisco/uc/Message;"
#define FILES "[Lcom/cisco/uc/SendFile;"
#define SPARK "com/cisco/uc/stub/SparkCore"
#define MESSAGES "com/cisco/uc/stub/MessagesCore"
#define CONVERSATIONS "com/cisco/uc/stub/ConversationsCore"
#define CONV "Lcom/cisco/uc/Conversation;"

/* FindClass from a native method searches the class loader of the class that declares it. */
static jmethodID target(JNIEnv *env, const char *cls, const char *name, const char *sig, jclass *found)
{
  *found = (*env)->FindClass(env, cls);
  return *found == NULL ? NULL : (*env)->GetStaticMethodID(env, *found, name, sig);
}

#define P(...) __VA_ARGS__

/* A native method returning RET through CallStatic<KIND>Method; SIG follows the leading Object. */
#define FWD(CLS, JCLS, RET, KIND, NAME, SIG, PARAMS, ...) \
  JNIEXPORT RET JNICALL Java_com_cisco_uc_impl_##CLS##_##NAME(JNIEnv *env, jobject self P PARAMS) \
  { \
    jclass cls_; \
    jmethodID mid_ = target(env, JCLS, #NAME, "(" O SIG, &cls_); \
    return mid_ == NULL ? (RET) 0 : (RET) (*env)->CallStatic##KIND##Method(env, cls_, mid_, self, ##__VA_ARGS__); \
  }

#define FWDV(CLS, JCLS, NAME, SIG, PARAMS, ...) \
  JNIEXPORT void JNICALL Java_com_cisco_uc_impl_##CLS##_##NAME(JNIEnv *env, jobject self P PARAMS) \
  { \
    jclass cls_; \
    jmethodID mid_ = target(env, JCLS, #NAME, "(" O SIG ")V", &cls_); \
    if (mid_ != NULL) \
      (*env)->CallStaticVoidMethod(env, cls_, mid_, self, ##__VA_ARGS__); \
  }

#define CLIENT(...) FWD(SparkClientImpl, SPARK, __VA_ARGS__)
#define CLIENTV(...) FWDV(SparkClientImpl, SPARK, __VA_ARGS__)
#define MM(...) FWD(MessagesManagerImpl, MESSAGES, __VA_ARGS__)
#define MMV(...) FWDV(MessagesManagerImpl, MESSAGES, __VA_ARGS__)
#define CM(...) FWD(ConversationManagerImpl, CONVERSATIONS, __VA_ARGS__)
#define CMV(...) FWDV(ConversationManagerImpl, CONVERSATIONS, __VA_ARGS__)

CLIENT(jboolean, Boolean, init, O O O ")Z", (, jobject a, jobject c, jobject p), a, c, p)
CLIENT(jboolean, Boolean, uninit, ")Z", ())
CLIENTV(setDelegateNative, O, (, jobject d), d)
CLIENTV(internetAvailabilityChanged, "Z", (, jboolean b), b)
CLIENTV(handlePowerEvent, "I", (, jint s), s)
CLIENTV(registerPushNotificationToken, S, (, jstring t), t)
CLIENT(jboolean, Boolean, isLoggedIn, ")Z", ())
CLIENT(jboolean, Boolean, isLoggingIn, ")Z", ())
CLIENT(jboolean, Boolean, isMercuryConnected, ")Z", ())
CLIENT(jobject, Object, createSearchHelper, ")Lcom/cisco/uc/SearchHelper;", ())
CLIENTV(removeUserDatabase, "", ())
CLIENTV(injectPushNotificationPayload, S S S S S "J",
        (, jstring m, jstring u, jstring i, jstring s, jstring k, jlong t), m, u, i, s, k, t)

MMV(setDelegateNative, O, (, jobject d), d)
MM(jobjectArray, Object, freezeAndDifference, S ")[[I", (, jstring c), c)
MM(jboolean, Boolean, freezeAndUpdate, S "[" S ")Z", (, jstring c, jobjectArray m), c, m)
MM(jboolean, Boolean, freezeAndUpdateId, S S S ")Z", (, jstring c, jstring n, jstring o), c, n, o)
MM(jobject, Object, getMessageAtNative1, S "I)" MSG, (, jstring c, jint i), c, i)
MM(jobjectArray, Object, getMessageRangeNative1, S "II)[" MSG, (, jstring c, jint i, jint n), c, i, n)
MM(jobject, Object, getMessageAtNative2, S S ")" MSG, (, jstring c, jstring m), c, m)
MM(jobjectArray, Object, getMessageRangeNative2, S S "I)[" MSG, (, jstring c, jstring m, jint n), c, m, n)
MM(jint, Int, getMessagePosition, S S ")I", (, jstring c, jstring m), c, m)
MM(jobject, Object, getLastMessage, S ")" MSG, (, jstring c), c)
MM(jobject, Object, getLastReadMessage, S ")" MSG, (, jstring c), c)
MM(jint, Int, getMessagesCount, S ")I", (, jstring c), c)
MMV(toggleMessageFlag, S S, (, jstring t, jstring m), t, m)
MM(jobject, Object, getRealTimeMessage, S S ")" MSG, (, jstring c, jstring m), c, m)
MMV(postMessageToConversation, S S FILES O, (, jstring c, jstring t, jobjectArray f, jobject h), c, t, f, h)
MMV(postMessageToEmail, S S FILES O, (, jstring e, jstring t, jobjectArray f, jobject h), e, t, f, h)
MMV(postMessageToPerson, S S FILES O, (, jstring p, jstring t, jobjectArray f, jobject h), p, t, f, h)
MMV(retrySendMessage, S S, (, jstring t, jstring m), t, m)
MMV(deleteMessage, S, (, jstring m), m)
MMV(downloadAttachment, S S "I" S, (, jstring c, jstring m, jint i, jstring d), c, m, i, d)

CM(jobjectArray, Object, getConversations, ")[" CONV, ())
CM(jobject, Object, getConversation, S ")" CONV, (, jstring c), c)
CM(jint, Int, getUnreadCount, S ")I", (, jstring c), c)
CMV(markRead, S, (, jstring c), c)
CM(jint, Int, getNotificationState, S ")I", (, jstring c), c)
CMV(addParticipant, S S O, (, jstring c, jstring p, jobject b), c, p, b)
CMV(inviteParticipant, S S O, (, jstring c, jstring p, jobject b), c, p, b)
CMV(leaveConversation, S, (, jstring c), c)
CMV(createConversation, S "[" S "Z" S O, (, jstring t, jobjectArray p, jboolean o, jstring u, jobject h), t, p, o, u, h)
CMV(hideConversation, S, (, jstring c), c)
CM(jboolean, Boolean, isHidden, S ")Z", (, jstring c), c)
