/*
 * Reads avatars by user id and uploads the user's own, reporting each status change of the upload
 * as an old and new status pair.
 */
package com.cisco.uc;

import android.graphics.Bitmap;

/**
 * Avatars and images.
 */
public interface ImageManager {
  /** The avatar of a person, by id; null when none is known. */
  Bitmap getAvatar(String userId);

  /** Sets the user's own avatar, telling the progress from status 0 (started) to 1 (done) or 2 (failed). */
  void uploadAvatar(Bitmap bitmap, UploadAvatarProgress progress);

  interface UploadAvatarProgress {
    /**
     * Both values use the status numbers 0, 1 and 2 described on uploadAvatar.
     */
    void onStatusChange(int oldStatus, int newStatus);
  }
}
