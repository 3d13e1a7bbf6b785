/*
 * Connects a native message store to Java listeners. Query methods forward straight to native
 * functions, and native code calls back into the nested delegate holder, which freezes a
 * conversation snapshot and reports what changed. enableDelegate must run before setDelegate,
 * because enableDelegate creates the holder and hands it to native code. Listeners are held by
 * weak references and notified through a Handler built from the looper given to setDelegate.
 * Without a looper, list-change callbacks at most refresh native state and notify nobody, while
 * attachment progress callbacks run listeners on the calling thread. Dead references are pruned
 * when a listener is added or when a notification finds one.
 */
package com.cisco.uc.impl;

import android.os.Handler;
import android.os.Looper;

import com.cisco.uc.Message;
import com.cisco.uc.MessagesManager;
import com.cisco.uc.SendFile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class MessagesManagerImpl implements MessagesManager {
  /**
   * Null until enableDelegate creates it; after that it is kept, and every later setDelegate call
   * goes through the same holder.
   */
  private MessagesManagerDelegateImpl messagesManagerDelegate = null;

  @Override
  public void setDelegate(MessagesManagerDelegate delegate, Looper looper) {
    // Needs enableDelegate to have run, since the holder is created there. The looper is shared by
    // all listeners, so each call replaces the Handler that every registered listener is notified
    // through, not just the new one.
    messagesManagerDelegate.addDelegate(delegate);
    if (looper != null) {
      messagesManagerDelegate.delegateHandler = new Handler(looper);
    } else {
      // Passing null moves later list-change callbacks onto the paths that notify no listener.
      messagesManagerDelegate.delegateHandler = null;
    }
  }

  @Override
  public void enableDelegate() {
    // The guard means repeated calls keep the first holder and register it with native code only
    // once.
    if (messagesManagerDelegate == null) {
      messagesManagerDelegate = new MessagesManagerDelegateImpl(this);
      setDelegateNative(messagesManagerDelegate);
    }
  }

  @Override
  public Message getMessageAt(String conversationId, int index) {
    return getMessageAtNative1(conversationId, index);
  }

  @Override
  public Message getMessageAt(String conversationId, String lastMessageId) {
    return getMessageAtNative2(conversationId, lastMessageId);
  }

  @Override
  public Message[] getMessageRange(String conversationId, int startIndex, int messagesRequested) {
    return getMessageRangeNative1(conversationId, startIndex, messagesRequested);
  }

  @Override
  public Message[] getMessageRange(String conversationId, String startMessageId, int messagesRequested) {
    return getMessageRangeNative2(conversationId, startMessageId, messagesRequested);
  }

  @Override
  public int getMessageIndex(String conversationId, String messageId) {
    // A negative result means the id is not in the frozen snapshot; the holder treats -1 and other
    // negatives that way.
    return getMessagePosition(conversationId, messageId);
  }
  //--------------------------------------------------------------------------
  // Native Methods:
  private native void setDelegateNative(MessagesManagerDelegateImpl delegate);

  /**
   * Returns two arrays: index 0 holds positions of added messages and index 1 positions of updated
   * ones, and either may be null. A null outer array makes the holder invalidate the whole
   * conversation.
   */
  private native int[][] freezeAndDifference(
    String conversationId);

  /**
   * A false result makes the holder fall back to a full difference through freezeAndDifference
   * instead of reporting positions.
   */
  private native boolean freezeAndUpdate(String conversationId, String[] messages);

  /**
   * On false the holder falls back to a full difference; on true it looks up the new id's
   * position.
   */
  private native boolean freezeAndUpdateId(String conversationId, String newId, String oldId);

  private native Message getMessageAtNative1(String conversationId, int index);

  private native Message[] getMessageRangeNative1(String conversationId, int startIndex, int messagesRequested);

  private native Message getMessageAtNative2(String conversationId, String lastMessageId);

  private native Message[] getMessageRangeNative2(String conversationId, String startMessageId, int messagesRequested);

  private native int getMessagePosition(String conversationId, String messageId);

  @Override
  public native Message getLastMessage(String conversationId);

  @Override
  public native Message getLastReadMessage(String conversationId);

  @Override
  public native int getMessagesCount(String conversationId);

  @Override
  public native void toggleMessageFlag(String text, String messageId);

  @Override
  public native Message getRealTimeMessage(String conversationId, String messageId);

  @Override
  public native void postMessageToConversation(String conversationId, String message, SendFile[] files, SendMessageComplete handler);

  @Override
  public native void postMessageToEmail(String emailAddress, String message, SendFile[] files, SendMessageComplete handler);

  @Override
  public native void postMessageToPerson(String personId, String message, SendFile[] files, SendMessageComplete handler);

  @Override
  public native void retrySendMessage(String message, String messageId);

  @Override
  public native int fetchMoreOldMessages(String conversationId);

  @Override
  public native void deleteMessage(String messageId);

  @Override
  public native void downloadAttachment(String conversationId, String messageId, int attachmentIndex, String destinationPath);


  //--------------------------------------------------------------------------
  // Delegate Manager:
  private static class MessagesManagerDelegateImpl {
    /**
     * A weak reference, so the holder does not keep the manager reachable. Each callback fetches
     * it and returns early once it has been collected.
     */
    private WeakReference<MessagesManagerImpl> messagesManager;
    /**
     * One Handler for all listeners; null means no looper was supplied.
     */
    private Handler delegateHandler = null;
    public MessagesManagerDelegateImpl(MessagesManagerImpl messagesManagerInstance) {
      this.messagesManager = new WeakReference<MessagesManagerImpl>(messagesManagerInstance);
    }

    WeakMulticastDelegate weakMulticastDelegate = new WeakMulticastDelegate();

    static class WeakMulticastDelegate {
      /**
       * Duplicates are not filtered: adding the same listener twice stores two references, and it
       * is then notified twice per event.
       */
      private ArrayList<WeakReference<MessagesManagerDelegate>> weakDelegateList = new ArrayList<WeakReference<MessagesManagerDelegate>>();

      public void add(MessagesManagerDelegate delegate) {
        weakDelegateList.add(new WeakReference<MessagesManagerDelegate>(delegate));
        // Pruning on every add stops cleared references from piling up when no notifications
        // arrive.
        tryCleanDelegateList();
      }

      private void tryCleanDelegateList() {
        // Dead references are gathered into a second list first, because removing from
        // weakDelegateList inside its own for-each loop would throw
        // ConcurrentModificationException.
        ArrayList<WeakReference<MessagesManagerDelegate>> listToDelete = null;

        for (WeakReference<MessagesManagerDelegate> ref : weakDelegateList) {
          if (ref.get() == null) {
            if (listToDelete == null) {
              listToDelete = new ArrayList<WeakReference<MessagesManagerDelegate>>();
            }
            listToDelete.add(ref);
          }
        }

        if (listToDelete != null) {
          for (WeakReference<MessagesManagerDelegate> ref : listToDelete) {
            weakDelegateList.remove(ref);
          }
        }
      }

      void onMessagesArrived(String conversationId, int[] positions) {
        // Pruning waits until after the loop for the same iteration reason. It runs only when at
        // least one reference was found cleared.
        boolean callTryClean = false;
        for (WeakReference<MessagesManagerDelegate> weakRef : weakDelegateList) {
          MessagesManagerDelegate delegate = weakRef.get();
          if (delegate != null) {
            // Every caller of this method runs inside a Runnable posted on delegateHandler, so
            // listeners hear about new messages on the looper's thread.
            delegate.onMessagesArrived(conversationId, positions);
          } else {
            callTryClean = true;
          }
        }
        if (callTryClean) {
          tryCleanDelegateList();
        }
      }

      void onMessagesUpdated(String conversationId, int[] positions) {
        boolean callTryClean = false;
        for (WeakReference<MessagesManagerDelegate> weakRef : weakDelegateList) {
          MessagesManagerDelegate delegate = weakRef.get();
          if (delegate != null) {
            // Positions come either from freezeAndDifference's second array or from the ids
            // resolved in onMessagesChanged.
            delegate.onMessagesUpdated(conversationId, positions);
          } else {
            callTryClean = true;
          }
        }
        if (callTryClean) {
          tryCleanDelegateList();
        }
      }

      void onMessageSent(String conversationId, int position, String newMessageId, String oldMessageId) {
        boolean callTryClean = false;
        for (WeakReference<MessagesManagerDelegate> weakRef : weakDelegateList) {
          MessagesManagerDelegate delegate = weakRef.get();
          if (delegate != null) {
            // The position is the new id's index in the snapshot after the id swap.
            delegate.onMessageSent(conversationId, position, newMessageId, oldMessageId);
          } else {
            callTryClean = true;
          }
        }
        if (callTryClean) {
          tryCleanDelegateList();
        }
      }

      void onAllMessagesInvalidated(String conversationId) {
        boolean callTryClean = false;
        for (WeakReference<MessagesManagerDelegate> weakRef : weakDelegateList) {
          MessagesManagerDelegate delegate = weakRef.get();
          if (delegate != null) {
            // Used when no difference can be computed, or when a sent message's new id cannot be
            // found.
            delegate.onAllMessagesInvalidated(conversationId);
          } else {
            callTryClean = true;
          }
        }
        if (callTryClean) {
          tryCleanDelegateList();
        }
      }

      /**
       * One callback per live listener, so a single loop serves every progress and download event.
       */
      interface DelegateEnumerator {
        public void onEnumerate(MessagesManagerDelegate delegate);
      }
      /**
       * With a Handler, the loop runs later on that Handler's thread and sees the list as it is
       * then, not as it was at call time. With null, it runs at once on the caller's thread.
       */
      void enumerateDelegates(final DelegateEnumerator enumerator, Handler delegateHandler) {
        Runnable enumerateDelegatesInLoop = new Runnable() {
          @Override
          public void run() {
            boolean callTryClean = false;
            for (WeakReference<MessagesManagerDelegate> weakRef : weakDelegateList) {
              MessagesManagerDelegate delegate = weakRef.get();
              if (delegate != null) {
                enumerator.onEnumerate(delegate);
              } else {
                callTryClean = true;
              }
            }
            if (callTryClean) {
              tryCleanDelegateList();
            }
          }
        };

        if (delegateHandler != null) {
          delegateHandler.post(enumerateDelegatesInLoop);
        } else {
          enumerateDelegatesInLoop.run();
        }
      }
    }

    void addDelegate(MessagesManagerDelegate delegate) {
      weakMulticastDelegate.add(delegate);
    }
    
    void handleFreezeAndDifference(final String conversationId) {
      // The manager may already be collected; in that case nothing is frozen and no listener is
      // told.
      MessagesManagerImpl retainedMessagesManager = messagesManager.get();
      if (retainedMessagesManager == null) return;

      // Freezes the native snapshot and returns its difference from the previous one. Added
      // positions are reported before updated ones.
      final int[][] addedAndUpdated = retainedMessagesManager.freezeAndDifference(conversationId);
          
      if (addedAndUpdated == null) {
        SparkLogging.d("MessageManager", "handleFreezeAndDifference call onAllMessagesInvalidated");
        weakMulticastDelegate.onAllMessagesInvalidated(conversationId);
      } else {
        // Each half is checked separately, so a change that only updates messages sends no arrival
        // callback.
        if (addedAndUpdated[0] != null) {
          SparkLogging.d("MessageManager", "handleFreezeAndDifference call onMessagesArrived");
          weakMulticastDelegate.onMessagesArrived(conversationId, addedAndUpdated[0]);
        }

        if (addedAndUpdated[1] != null) {
          SparkLogging.d("MessageManager", "handleFreezeAndDifference call onMessagesUpdated");
          weakMulticastDelegate.onMessagesUpdated(conversationId, addedAndUpdated[1]);
        }
      }
    }

    void onConversationsArrived(final String[] conversationIds) {
      // Without a looper, each conversation is still frozen, but the difference is dropped and no
      // listener hears of it.
      if (delegateHandler == null) {
        SparkLogging.d("MessageManager", "onConversationsArrived invalid looper");
        //  error unable to call onMessagesArrived with null looper
        //  fallback to on FreezeAndDifference
        MessagesManagerImpl retainedMessagesManager = messagesManager.get();
        if (retainedMessagesManager == null) return;
        for (final String conversationId : conversationIds){
          retainedMessagesManager.freezeAndDifference(conversationId);
        }
      } else {
        SparkLogging.d("MessageManager", "onConversationsArrived post to looper");
        // All ids are handled in array order within one posted task; an empty array posts a task
        // that does nothing.
        delegateHandler.post(new Runnable() {
          @Override
          public void run() {
            SparkLogging.d("MessageManager", "onConversationsArrived post to delegates");
            for (final String conversationId : conversationIds){
              handleFreezeAndDifference(conversationId);
            }
          }
        });
      }
    }
    
    /**
     * The message ids are not used on either path; the whole conversation is diffed instead.
     */
    void onMessagesArrived(final String conversationId, final String[] messages) {
      if (delegateHandler == null) {
        SparkLogging.d("MessageManager", "onMessagesArrived invalid looper");
        // error unable to call onMessagesArrived with null looper
        // fallback to on FreezeAndDifference
        MessagesManagerImpl retainedMessagesManager = messagesManager.get();
        if (retainedMessagesManager == null) return;

        retainedMessagesManager.freezeAndDifference(conversationId);
      } else {
        SparkLogging.d("MessageManager", "onMessagesArrived post to looper");
        delegateHandler.post(new Runnable() {
          @Override
          public void run() {
            SparkLogging.d("MessageManager", "onMessagesArrived post to delegates");
            // Checked inside the task as well, because the manager can be collected between
            // posting and running.
            MessagesManagerImpl retainedMessagesManager = messagesManager.get();
            if (retainedMessagesManager == null) return;

            handleFreezeAndDifference(conversationId);
          }
        });
      }
    }

    void onMessagesChanged(final String conversationId, final String[] messages) {
      if (delegateHandler == null) {
        SparkLogging.d("MessageManager", "onMessagesChanged invalid looper");
        //  unable to notify delegates with null looper
        //  fallback to freezeAndUpdate
        MessagesManagerImpl retainedMessagesManager = messagesManager.get();
        if (retainedMessagesManager == null) return;

        // The boolean result is ignored here, so a failed update gets no difference fallback on
        // this path.
        retainedMessagesManager.freezeAndUpdate(conversationId, messages);
      } else {
        SparkLogging.d("MessageManager", "onMessagesChanged post to looper");
        delegateHandler.post(new Runnable() {
          @Override
          public void run() {
            SparkLogging.d("MessageManager", "onMessagesChanged post to delegates");
            MessagesManagerImpl retainedMessagesManager = messagesManager.get();
            if (retainedMessagesManager == null) return;

            // A successful in-place update is reported by looking up where each changed id now
            // sits in the snapshot.
            boolean success = retainedMessagesManager.freezeAndUpdate(conversationId, messages);
            if (success) {
              ArrayList<Integer> positionList = new ArrayList<>(messages.length);
              for (int i = 0; i<messages.length; i++) {
                int position = retainedMessagesManager.getMessagePosition(conversationId, messages[i]);
                // Ids not yet in the snapshot are skipped and logged. For example, ids a, b, c
                // where b is missing report only the positions of a and c.
                if (position >= 0){
                  positionList.add(position);
                } else {
                  SparkLogging.d("MessageManager",String.format("onMessagesChanged warning (probably sending message). Message %s not found", messages[i]));
                }
              }
              int[] positions = null;
              // When none are found, no callback is sent at all rather than an empty array.
              if (positionList.size() > 0) {
                positions = new int[positionList.size()];
                for (int j = 0; j < positionList.size(); j++)
                  positions[j] = positionList.get(j);
                weakMulticastDelegate.onMessagesUpdated(conversationId, positions);
              }
            } else {
              // If the update could not be applied, a full difference is computed so listeners
              // still see the change.
              handleFreezeAndDifference(conversationId);
            }

          }
        });
      }
    }

    void onMessageIdChanged(final String conversationId, final String newMessageId, final String oldMessageId) {
      if (delegateHandler == null) {
        SparkLogging.d("MessageManager", "onMessageIdChanged invalid looper");
        // unable to notify delegates with null looper
        // fallback to freezeAndUpdateId
        MessagesManagerImpl retainedMessagesManager = messagesManager.get();
        if (retainedMessagesManager == null) return;

        // The result is ignored and no listener is told; only native state changes.
        retainedMessagesManager.freezeAndUpdateId(conversationId, newMessageId, oldMessageId);
      } else {
        SparkLogging.d("MessageManager", "onMessageIdChanged post to looper");
        delegateHandler.post(new Runnable() {
          @Override
          public void run() {
            SparkLogging.d("MessageManager", "onMessageIdChanged post to delegates");
            MessagesManagerImpl retainedMessagesManager = messagesManager.get();
            if (retainedMessagesManager == null) return;

            boolean success = retainedMessagesManager.freezeAndUpdateId(conversationId, newMessageId, oldMessageId);
            if (success) {
              // The new id's position is what onMessageSent reports. A value of -1 means the id is
              // not in the snapshot, so the conversation is invalidated instead.
              int position = retainedMessagesManager.getMessagePosition(conversationId, newMessageId);
              if (position == -1) {
                weakMulticastDelegate.onAllMessagesInvalidated(conversationId);
              } else {
                weakMulticastDelegate.onMessageSent(conversationId, position, newMessageId, oldMessageId);
              }
            } else {
              // A failed id swap falls back to a full difference of the conversation.
              handleFreezeAndDifference(conversationId);
            }
          }
        });
      }
    }
    
    /**
     * With no looper, purged conversations are neither frozen nor reported. Otherwise each is
     * diffed in the same way as an arrival.
     */
    void onConversationsPurged(final String[] conversationIds) {
      if (delegateHandler != null) {
        delegateHandler.post(new Runnable() {
          @Override
          public void run() {
            for (final String conversationId : conversationIds){
              handleFreezeAndDifference(conversationId);
            }
          }
        });
      }
    }

    /**
     * Unlike list changes, progress and download callbacks still reach listeners without a looper,
     * running on the thread that called into this holder.
     */
    void onDownloadProgress(final String conversationId, final String messageId, final int attachmentIndex, final int progressPercent){
      weakMulticastDelegate.enumerateDelegates(new WeakMulticastDelegate.DelegateEnumerator() {
        @Override
        public void onEnumerate(MessagesManagerDelegate delegate) {
          delegate.onDownloadProgress(conversationId, messageId, attachmentIndex, progressPercent);
        }
      }, delegateHandler);
    }

    void onUploadProgress(final String conversationId, final String messageId, final int attachmentIndex, final int progressPercent){
      weakMulticastDelegate.enumerateDelegates(new WeakMulticastDelegate.DelegateEnumerator() {
        @Override
        public void onEnumerate(MessagesManagerDelegate delegate) {
          delegate.onUploadProgress(conversationId, messageId, attachmentIndex, progressPercent);
        }
      }, delegateHandler);
    }

    void onDownloadComplete(final String conversationId, final String messageId, final int attachmentIndex, final String downloadFileName){
      weakMulticastDelegate.enumerateDelegates(new WeakMulticastDelegate.DelegateEnumerator() {
        @Override
        public void onEnumerate(MessagesManagerDelegate delegate) {
          delegate.onDownloadComplete(conversationId, messageId, attachmentIndex, downloadFileName);
        }
      }, delegateHandler);
    }

    void onDownloadFailed(final String conversationId, final String messageId, final int attachmentIndex, final int errorCode){
      weakMulticastDelegate.enumerateDelegates(new WeakMulticastDelegate.DelegateEnumerator() {
        @Override
        public void onEnumerate(MessagesManagerDelegate delegate) {
          delegate.onDownloadFailed(conversationId, messageId, attachmentIndex, errorCode);
        }
      }, delegateHandler);
    }
  }

  private long m_handle;
  private ConversationManagerImpl conversationManager;
}
