/*
 * Shared base for the two web app login pages. It inflates the page and fills a multiple-choice
 * list through WebAppLoginAdapter. Row taps become login calls on a WebAppLoginViewModel.
 * Subclasses must assign viewModel in onCreate and observe a LiveData with this fragment; their
 * onChanged refills the adapter and then calls updateCheckedItems. A tap on a logged-in row first
 * asks for confirmation in a dialog, and any other row goes straight to the view model, whose
 * callback reloads the lists and so refreshes the check marks.
 */
package com.bosch.myspin.disconnected.launcher.settings.webapplogin;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bosch.myspin.disconnected.ResourceIds;
import com.bosch.myspin.disconnected.launcher.common.LauncherBaseFragment;
import com.bosch.myspin.disconnected.launcher.common.SubPageHeaderView;
import com.bosch.myspin.keyboardlib.MySpinDialog;
import com.bosch.myspin.launcherlib.AuthSession;

import java.util.List;
import java.util.Objects;

public abstract class AbstractWebAppLoginFragment extends LauncherBaseFragment
        implements Observer<List<WebAppLoginItem>>, AdapterView.OnItemClickListener {
    /**
     * Assigned by subclasses in onCreate from the activity-scoped provider, so both pages share
     * one instance; it stays null if no activity was attached at that point.
     */
    protected WebAppLoginViewModel viewModel;

    protected ListView listView;
    protected WebAppLoginAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(ResourceIds.LayoutRes.web_app_login_page, container, false);
        SubPageHeaderView headerView = (SubPageHeaderView) view.findViewById(ResourceIds.IdRes.sub_page_header);
        headerView.setNavigationHost(navigationHost);
        ((TextView) view.findViewById(ResourceIds.IdRes.page_title)).setText(ResourceIds.StringRes.web_app_login_title);

        listView = (ListView) view.findViewById(ResourceIds.IdRes.login_list);
        // In multiple-choice mode the check mark of each row shows whether that login is active;
        // updateCheckedItems sets it from the item states after every reload.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Empty footer item at the end of the list
        listView.addFooterView(new View(getContext()));

        // isAllAppsPage decides whether rows show the app icon, so only the all-apps page shows
        // icons.
        adapter = new WebAppLoginAdapter(getContext(), isAllAppsPage());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView,
                            View view,
                            final int position,
                            long id) {
        Object lvItem = listView.getAdapter().getItem(position);

        final Context context = getContext();

        if (lvItem instanceof WebAppLoginItem && context != null) {
            final WebAppLoginItem item = (WebAppLoginItem) lvItem;

            // The list view toggles this row's check mark before calling onItemClick, so a
            // logged-in row is unchecked at this point.
            if (item.getState() == WebAppLoginItem.LoginState.LOGGED_IN) {
                final MySpinDialog dialog = new MySpinDialog(getContext(), true,
                        ResourceIds.StringRes.logout_dialog_title,
                        ResourceIds.StringRes.logout_dialog_message,
                        ResourceIds.StringRes.logout_dialog_confirm,
                        ResourceIds.StringRes.dialog_cancel);

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Re-checks the row whichever button closed the dialog, because the item
                        // counts as logged in until the view model's callback reloads the list and
                        // updateCheckedItems sets the real state.
                        listView.setItemChecked(position, true);
                    }
                });

                dialog.setButtonListeners(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // The item still has state LOGGED_IN here, and the view model picks its
                        // action from that state.
                        viewModel.login(context, item);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            } else {
                viewModel.login(context, item);
            }
        }
    }

    /**
     * Helper to update the checked items within the list.
     */
    protected void updateCheckedItems() {
        // The count comes from the wrapping adapter, so it includes the footer row, which falls to
        // the else branch and is unchecked.
        for (int i = 0; i < listView.getAdapter().getCount(); ++i) {
            Object lvItem = listView.getItemAtPosition(i);
            if (lvItem instanceof WebAppLoginItem) {
                boolean flag = ((WebAppLoginItem) lvItem).getState() == WebAppLoginItem.LoginState.LOGGED_IN;
                listView.setItemChecked(i, flag);
            } else {
                listView.setItemChecked(i, false);
            }
        }
    }

    /**
     * Public interface to perform login separately.
     *
     * @param session an application where to login to
     */
    public void performLogin(AuthSession session) {
        // Uses the view model as callback, so its onResult reloads the lists afterwards;
        // requireNonNull throws if the fragment has no context.
        session.login(Objects.requireNonNull(getContext()), viewModel);
    }

    protected abstract boolean isAllAppsPage();
}
