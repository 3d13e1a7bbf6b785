package com.cisco.uc;

/**
 * Avatars and images.
 */
public interface ImageManager {
  interface UploadAvatarProgress {
    void onStatusChange(int oldStatus, int newStatus);
  }
}
