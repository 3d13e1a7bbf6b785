/*
 * Lists the parties of the current conference call in a pull-to-refresh list, with presence where
 * it is enabled. The parties come from the fragment arguments. loadParticipants resolves each one
 * to a Contact2 on an io thread, then collects the rows and their presence ids on the main thread.
 * When the load completes it asks PresenceFormatter for presence, with this fragment as the
 * Retrofit callback that may later replace those beans. The adapter shares the participants and
 * presenceBeans lists, so each change to them is followed by notifyDataSetChanged on the main
 * thread. An end-call listener, registered while the view exists, swaps the content pane when the
 * call ends.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belrito.android.common.calls.controller.EndCallListener;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.model.XsiContact;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.redcentric.connect_mobile.R;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ConferenceParticipantsRecyclerAdapter;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.managers.CallSessionProvider;
import org.belrito.iris.managers.PresenceFormatter;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.session.AppSession;
import org.belrito.iris.util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConferenceParticipantsFragment extends BaseFragment2 implements SwipeRefreshLayout.OnRefreshListener,
        EndCallListener, Callback<PresenceInfoResponse> {
    public static final String TAG = "ConferenceParticipantsFragment";

    @BindView(R.id.recycler_view)
    SuperRecyclerView mConferenceParticipantsRecyclerView;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    /**
     * Parties read from the "participantlist" argument. It stays null when the fragment has no
     * arguments.
     */
    private Vector<XsiContact> participantList;
    /**
     * The same list instance the adapter renders. It is changed only on the main thread, and every
     * change is followed by notifyDataSetChanged.
     */
    private List<Contact2> participants;
    private Toolbar toolbar;
    private ConferenceParticipantsRecyclerAdapter adapter;
    /**
     * The running load. It is disposed before each new load and when the view is destroyed, so a
     * discarded load stops delivering rows.
     */
    private DisposableObserver<Contact2> subscription;
    /**
     * Shared with the adapter in the same way as participants. It is filled either by the return
     * value of fetchPresence or by onResponse.
     */
    private List<PresenceBean> presenceBeans;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is turned on only when the isTablet resource is false.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent, so the root's XML layout params are not applied.
        // ButterKnife then fills the two bound fields from this view.
        View view = inflater.inflate(R.layout.fragment_conferenceparticipant, null, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Unregistered in onDestroyView; a view made again from the back stack registers again.
        AppSession.getInstance().addEndCallListener(this);
        initViews(v);
        loadParticipants();
    }

    public void initViews(View v) {

        toolbar = getToolbar();
        setupToolbar(getString(R.string.conference), null, null, null, null);
        toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);

        mConferenceParticipantsRecyclerView.setRefreshListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getFragmentContext());
        mConferenceParticipantsRecyclerView.setLayoutManager(layoutManager);

        mConferenceParticipantsRecyclerView.addItemDecoration(new DividerItemDecoration(Objects.requireNonNull(getActivity()),
                R.color.transparent, R.dimen.left_right_margin));

        presenceBeans = new ArrayList<>();
        participants = new ArrayList<>();

        if (getArguments() != null) {
            participantList = (Vector<XsiContact>) getArguments().getSerializable("participantlist");
        }

        // The adapter receives the two lists themselves. That is why later code empties and
        // refills them instead of assigning new lists.
        adapter = new ConferenceParticipantsRecyclerAdapter(getActivity(), participants, presenceBeans);
        mConferenceParticipantsRecyclerView.setAdapter(adapter);
    }

    /**
     * Clears the rows and shows the spinner at once, then builds the list again. The rows all
     * appear together at the end, because onNext only appends and notifyDataSetChanged runs in
     * onComplete.
     */
    public void loadParticipants() {
        // Filled by the filter on the io thread and read in onComplete on the main thread.
        // observeOn delivers onComplete only after every filter call has run.
        final List<String> presenceIds = new ArrayList<>();
        participants.clear();
        presenceBeans.clear();
        adapter.notifyDataSetChanged();
        showProgress(true);
        // A load still running is dropped; the call's parties are read here, on the main thread, where they change.
        if (subscription != null)
            subscription.dispose();
        subscription = Observable.fromIterable(new ArrayList<>(participantList))
                .flatMap(new Function<XsiContact, ObservableSource<Contact2>>() {
                    @Override
                    public ObservableSource<Contact2> apply(XsiContact contact) throws Exception {
                        Contact2 contact2;
                        // The first lookup uses the number with separators stripped, so "555-0100"
                        // becomes "5550100".
                        contact2 = CallSessionProvider.getInstance().findContactByNumber(PhoneNumberUtils.stripSeparators(contact.getPhoneNumber()));
                        if (contact2 == null) {
                            // The second try uses the stripped number as normalized by
                            // UserSession. Its result is passed to cacheContact under the stripped
                            // form, which is the key the first lookup used.
                            contact2 = CallSessionProvider.getInstance().findContactByNumber(UserSession.getInstance().normalizeNumber(PhoneNumberUtils.stripSeparators(contact.getPhoneNumber())));
                            CallSessionProvider.getInstance().cacheContact(contact2, PhoneNumberUtils.stripSeparators(contact.getPhoneNumber()));
                        }
                        // A party that matches no contact gets one built from its raw number,
                        // carrying the party's user id and status. The display name falls back to
                        // the number when the party has no name.
                        if (contact2 == null) {
                            contact2 = CallSessionProvider.getInstance().createContactFromNumber(contact.getPhoneNumber());
                            contact2.setUserId(contact.getUserId());
                            contact2.setDisplayName(TextUtils.isEmpty(contact.getDisplayName()) ? contact.getPhoneNumber() : contact.getDisplayName());
                            contact2.setStatus(contact.getStatus());
                        }

                        return Observable.just(contact2);
                    }
                })
                .filter(new Predicate<Contact2>() {
                    @Override
                    public boolean test(Contact2 contact2) throws Exception {
                        // Keeps non-null contacts and, as a side effect, records each one's
                        // presence id in the order the rows are emitted.
                        if (contact2 != null) {
                            presenceIds.add(contact2.getPresenceId());
                            return true;
                        }
                        return false;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Contact2>() {
                    @Override
                    public void onNext(Contact2 value) {
                        participants.add(value);
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Only the message is logged, and no presence is requested for this load.
                        Logger.d(TAG, t.getMessage());
                        showProgress(false);
                    }

                    @Override
                    public void onComplete() {
                        showProgress(false);
                        // Presence is requested only when it is enabled and at least one id
                        // exists. This fragment is also the Callback, so onResponse may later
                        // replace these beans; the answer to an earlier load's request may have filled them.
                        presenceBeans.clear();
                        if (AppUtils.isPresenceEnabled() && presenceIds.size() > 0)
                            presenceBeans.addAll(PresenceFormatter.getInstance().fetchPresence(presenceIds, ConferenceParticipantsFragment.this));
                        // One refresh covers the whole load, including both the new rows and
                        // whatever fetchPresence returned.
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public int[] getVisibleMenuIds() {
        // The add action is offered only while the current call allows adding parties. Otherwise
        // an empty array is returned.
        if (AppSession.getInstance().getCurrentCall().canAddParticipants())
            return new int[]{ R.id.action_add };
        else return new int[0];
    }

    @Override
    protected void configureToolbar(final Toolbar toolbar, ToolbarHost toolbarHost, Toolbar.OnMenuItemClickListener
            onMenuItemClickListener) {
        toolbarHost.inflateMenu(toolbar, R.menu.main_menu, onMenuItemClickListener);
        onPrepareOptionsMenu(toolbar.getMenu());
        toolbarHost.setNavigationIcon(toolbar, R.drawable.action_top_nav_arrow, null);
    }

    @Override
    protected boolean onMenuItemClicked(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    protected void configureNavigation(boolean visible, int iconRes, View.OnClickListener onClickListener) {
        // The icon and listener passed in are not used: the back arrow always runs exitConference.
        // The cast assumes the host activity is a HomeScreenActivity.
        HomeScreenActivity act = (HomeScreenActivity) getActivity();
        act.setNavigationMode(visible, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitConference();
            }
        }, R.drawable.action_top_nav_arrow);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // This id is handled here and reported as consumed. Every other id goes to the base
            // class.
            case R.id.action_add:
                Bundle bundle = new Bundle();
                bundle.putInt("type", 3);
                ((HomeScreenActivity) Objects.requireNonNull(getActivity())).showNewCallFragment(bundle, getFragmentManager());
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reruns the full load, which drops any load still running.
        loadParticipants();
    }

    @Override
    public void onResponse(Call<PresenceInfoResponse> call, final Response<PresenceInfoResponse> response) {
        final PresenceInfoResponse presenceInfo = response.body();
        // A null body, or a body with a null or empty user list, leaves the current beans
        // unchanged.
        if (presenceInfo != null && presenceInfo.getUsers() != null && presenceInfo.getUsers().size() > 0) {
            // The answer comes on the HTTP client's thread; the list that the rows read changes on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    presenceBeans.clear();
                    presenceBeans.addAll(presenceInfo.getUsers());
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {

    }

    @Override
    public void onCallEnded() {
        Logger.d(TAG, "onCallEnded");
        if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.d(TAG, "on call ended remove conferenceparticipant fragment");
                    // Checked again inside the runnable, because the fragment can be detached
                    // between posting the work and running it.
                    if (getActivity() != null)
                        if (!((HomeScreenActivity) getActivity()).isInBackground()) {
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
                            if (fragment instanceof ConferenceParticipantsFragment)
                                ((HomeScreenActivity) getActivity()).updateContentPane(getResources().getBoolean(R.bool.isTablet));
                        }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes onViewCreated. It stops the load, so no callback touches views that no longer
        // exist, and it drops the end-call registration.
        super.onDestroyView();

        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();

        AppSession.getInstance().removeEndCallListener(this);
    }

    private void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void exitConference() {
        if (AppSession.getInstance().isCallInProgress())
            AppSession.getInstance().returnToCall();
        else
            AppSession.getInstance().returnToHome();

        // Pops the back stack down to and including the entry named TAG, so any screens pushed
        // above it close as well.
        Objects.requireNonNull(getFragmentManager()).popBackStack(TAG,FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
