/*
 * Shows one contact's details. onCreate reads the id from the arguments, defaulting to -1.
 * onCreateView loads that contact through ContactRepository and fills the title and an adapter
 * built by createAdapter, which subclasses may replace. Number entries, info entries, the back
 * button and the released BACK action are all passed to the hosting activity's
 * ContactsVirtualAppActionCallback.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.myspin.connectedcommon.scroll.MySpinScrollableRecyclerView;
import com.bosch.myspin.connectedcommon.scroll.ScrollBar;
import com.bosch.myspin.connectedcommon.scroll.adapter.ItemClickListener;
import com.bosch.myspin.virtualapps.contacts.ContactsVirtualAppActionCallback;
import com.bosch.myspin.virtualapps.contacts.adapter.ContactDetailsAdapter;

/**
 * Shows the details of the contact given by the "ContactId" argument. A number is called and an
 * appointment is navigated to; subclasses use the entries otherwise.
 */
public class BaseContactDetailsFragment extends BaseFragment
        implements ItemClickListener<ContactDetailsAdapter.Item>, View.OnClickListener {

    protected TextView titleView;
    protected ContactDetailsAdapter adapter;
    protected int contactId = -1;
    /** Stays null when the host does not implement the callback; onAttach logs an error then. */
    protected ContactsVirtualAppActionCallback contactCallback;

    private ContactInfo contactInfo;
    private ImageView backButton;
    private MySpinScrollableRecyclerView listView;

    /**
     * @return the details screen of the contact; a null id sets no arguments.
     */
    public static BaseContactDetailsFragment createDetailsFragment(Integer contactId) {
        // With a null id no arguments are set, so contactId stays -1 and the repository is asked
        // for id -1.
        BaseContactDetailsFragment fragment = new BaseContactDetailsFragment();
        if (contactId != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("ContactId", contactId);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ContactsVirtualAppActionCallback) {
            contactCallback = (ContactsVirtualAppActionCallback) context;
        } else {
            Log.e("MySpin:ContactDetails", context.toString()
                    + " must implement ContactsVirtualAppActionCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments, or arguments without the key, leave contactId at -1.
        if (getArguments() != null) {
            contactId = getArguments().getInt("ContactId", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_details_fragment, container, false);
        titleView = (TextView) view.findViewById(R.id.title);
        backButton = (ImageView) view.findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
        listView = (MySpinScrollableRecyclerView) view.findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ((ScrollBar) view.findViewById(R.id.scrollBar)).setMySpinScrollable(listView);

        // Only the one id is requested, and the result is read back by that same id; if the
        // contact is missing, the title, adapter and list stay empty and the case is only logged.
        SparseArray<ContactInfo> contacts = ContactRepository.getContactsById(new int[]{contactId}, getActivity());
        contactInfo = contacts.get(contactId);
        if (contactInfo != null) {
            titleView.setText(TextFormatter.getInstance().format(contactInfo.getDisplayName()));
            // createAdapter must set adapter before the list receives it; subclasses override it
            // to change the entries.
            createAdapter(contactInfo);
            listView.setAdapter(adapter);
        } else {
            Log.v("MySpin:ContactDetails", "Contact with " + contactId + " unavailable");
        }
        return view;
    }

    /**
     * Creates the adapter of the entries.
     */
    protected void createAdapter(ContactInfo contactInfo) {
        // This fragment is passed as the click listener, so clicks on entries reach onItemClicked.
        adapter = new ContactDetailsAdapter(this, contactInfo, true, false);
    }

    @Override
    public void onItemClicked(ContactDetailsAdapter.Item item) {
        // Pair items pass the contact's display name and the entry's value cast to String; info
        // items pass their info, and any other item type is ignored.
        if (item instanceof ContactDetailsAdapter.PairItem) {
            contactCallback.onEntrySelected(contactInfo.getDisplayName(), (String) item.getValue());
        } else if (item instanceof ContactDetailsAdapter.InfoItem) {
            contactCallback.onEventSelected(((ContactDetailsAdapter.InfoItem) item).getInfo());
        }
    }

    @Override
    public void onClick(View view) {
        // Only the back button is handled, and only when the host implements the callback.
        if (view == backButton && contactCallback != null) {
            contactCallback.navigateBack();
        }
    }

    /**
     * The released BACK key of the head unit (1, or 1011 when touch mode is left) goes back.
     */
    @Override
    public boolean onFocusAction(int action, boolean isPressed) {
        // Action 0 (pressed) returns false, so only the release navigates back and is consumed;
        // with no callback the method also returns false and the event passes on.
        if ((action == 1 || action == 1011) && contactCallback != null) {
            contactCallback.navigateBack();
            return true;
        }
        return false;
    }

    @Override
    protected boolean onRestoreFocus() {
        // If no saved view was restored, the second child (index 1) is asked for focus; with fewer
        // than two children this returns false.
        if (!restoreFocus(dialogManager.shouldRestoreFocus())) {
            return listView.getChildCount() > 1 && listView.getChildAt(1).requestFocus();
        }
        return true;
    }

    /**
     * @return the name of the screen, also the name of its back stack entry.
     */
    public String getScreenName() {
        // Fixed name, which getFragmentTag also returns as the fragment tag.
        return "ContactsDetails";
    }

    @Override
    public String getFragmentTag() {
        return getScreenName();
    }
}
