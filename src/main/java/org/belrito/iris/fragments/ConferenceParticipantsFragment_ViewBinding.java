/*
 * Binds the fragment's recycler view and progress bar from an inflated view. The constructor looks
 * up both by id and fails if either is missing or has the wrong type. unbind clears both fields.
 */
package org.belrito.iris.fragments;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.redcentric.connect_mobile.R;

public class ConferenceParticipantsFragment_ViewBinding implements Unbinder {
  private ConferenceParticipantsFragment target;

  @UiThread
  public ConferenceParticipantsFragment_ViewBinding(ConferenceParticipantsFragment target,
      View source) {
    this.target = target;

    target.mConferenceParticipantsRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mConferenceParticipantsRecyclerView'", SuperRecyclerView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    ConferenceParticipantsFragment target = this.target;
    // A second unbind throws, because target was cleared by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mConferenceParticipantsRecyclerView = null;
    target.progressBar = null;
  }
}
