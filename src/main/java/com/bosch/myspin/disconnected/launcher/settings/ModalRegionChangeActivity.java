/*
 * Runs a modal flow in which a region is chosen, its EULA is shown, and the outcome is returned to
 * the caller as an activity result. The intent picks one of two modes: in EULA-only mode the
 * region comes from the intent and only the EULA is shown; in region mode a region list comes
 * first and the EULA follows the choice. Only the confirm and cancel buttons in EULA-only mode end
 * the activity, because the system back key is ignored. Confirming stores the region in
 * RegionWhitelistManager before the activity closes with RESULT_OK.
 */
package com.bosch.myspin.disconnected.launcher.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.myspin.disconnected.ResourceIds;
import com.bosch.myspin.disconnected.common.ActivityStyler;
import com.bosch.myspin.disconnected.launcher.RegionListFragment;
import com.bosch.myspin.disconnected.launcher.RegionWhitelistManager;
import com.bosch.myspin.launcherlib.Region;

/**
 * Activity that shows the EULA or the region selection and acts according to the user's response (confirms or cancels).
 */
public class ModalRegionChangeActivity extends AppCompatActivity implements View.OnClickListener,
        RegionListFragment.RegionSelectionListener {

    /**
     * Key for passing the region information.
     */
    static final String MODAL_REGION_EXTRA_KEY = "MODAL_REGION_EXTRA_KEY";

    /**
     * Key for passing only the eula
     */
    private static final String MODAL_MODE_EXTRA_EULA_ONLY = "MODAL_MODE_EXTRA_EULA_ONLY";

    /**
     * Key for passing only the regions
     */
    private static final String MODAL_MODE_EXTRA_REGION = "MODAL_MODE_EXTRA_REGION";

    /**
     * Key for setting EULA or Region mode
     */
    private static final String MODAL_MODE_EXTRA_KEY = "MODAL_MODE_EXTRA_KEY";

    /**
     * Region the user is asked to confirm.
     */
    private Region region;

    /**
     * Text view for the title.
     */
    private TextView titleView;

    /**
     * Image view for back.
     */
    private ImageView backBtn;

    /**
     * Read once from the intent in onCreate; onClick relies on it being one of the two mode
     * values.
     */
    private String modalMode;

    private View eulaContainer;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(ResourceIds.LayoutRes.activityModalRegionChange);

        ActivityStyler.apply(this, ResourceIds.StyleRes.modalActivity);

        eulaContainer = findViewById(ResourceIds.IdRes.eulaContainer);
        titleView = (TextView) findViewById(ResourceIds.IdRes.modalTitle);
        titleView.setGravity(Gravity.CENTER);
        backBtn = (ImageView) findViewById(ResourceIds.IdRes.backButton);

        findViewById(ResourceIds.IdRes.cancelButton).setOnClickListener(this);
        findViewById(ResourceIds.IdRes.confirmButton).setOnClickListener(this);
        backBtn.setOnClickListener(this);

        modalMode = getIntent().getStringExtra(MODAL_MODE_EXTRA_KEY);
        // A missing or unknown mode ends the activity at once, without setting a result.
        if (modalMode == null || !(modalMode.equals(MODAL_MODE_EXTRA_EULA_ONLY)
                    || modalMode.equals(MODAL_MODE_EXTRA_REGION))) {
            finish();
        } else {
            if (modalMode.equals(MODAL_MODE_EXTRA_EULA_ONLY)) {
                // Only EULA-only mode reads the region from the intent; in region mode it is set
                // later by onRegionSelected.
                region = getIntent().getParcelableExtra(MODAL_REGION_EXTRA_KEY);
                showEula();
            } else {
                showRegionSelection();
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // do not close the activity when the back button is pressed
    }

    @Override
    public void onRegionSelected(Region region) {
        this.region = region;
        showEula();
        // Runs after showEula, so the back button becomes visible here even though showEula has
        // just hidden it.
        backBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == ResourceIds.IdRes.backButton) {
            showRegionSelection();
        } else if (view.getId() == ResourceIds.IdRes.cancelButton && modalMode.equals(MODAL_MODE_EXTRA_EULA_ONLY)) {
            finishWithResult(RESULT_CANCELED);
        } else if (view.getId() == ResourceIds.IdRes.cancelButton && modalMode.equals(MODAL_MODE_EXTRA_REGION)) {
            showRegionSelection();
        } else if (view.getId() == ResourceIds.IdRes.confirmButton) {
            // The region is stored before the result is set, so the caller sees the new region
            // when it receives RESULT_OK.
            RegionWhitelistManager.getInstance().setRegion(region, this);
            finishWithResult(RESULT_OK);
        }
    }

    private void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
        // Called after finish so the exit animation replaces the default close transition.
        overridePendingTransition(0, ResourceIds.AnimRes.modalExit);
    }

    private void showEula() {
        eulaContainer.setVisibility(View.VISIBLE);
        titleView.setText(getString(ResourceIds.StringRes.eulaTitle));
        // For this one hard-coded package name the back button is removed from the layout and the
        // title is moved by a start margin; for any other package it is only made invisible, so it
        // keeps its space.
        if (getPackageName().equals("com.daimler.boschmyspinlauncherapp.android")) {
            backBtn.setVisibility(View.GONE);
            //Remove back arrow and indent title
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            params.setMarginStart((int) getResources().getDimension(ResourceIds.DimenRes.titleMarginStart));

            titleView.setLayoutParams(params);
        } else {
            backBtn.setVisibility(View.INVISIBLE);
        }

        EulaFragment fragment = new EulaFragment();
        Bundle bundle = new Bundle();
        // The key must match the one EulaFragment reads in onCreateView.
        bundle.putParcelable("MODAL_EULA_BUNDLE_KEY_REGION", region);
        fragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction()
                .replace(ResourceIds.IdRes.fragmentContainer, fragment)
                .commit();

    }

    private void showRegionSelection() {
        // The EULA container is hidden while the region list is shown.
        eulaContainer.setVisibility(View.GONE);
        backBtn.setVisibility(View.GONE);
        titleView.setText(getString(ResourceIds.StringRes.regionTitle));

        RegionSelectFragment fragment = new RegionSelectFragment();
        // This activity receives the chosen region in onRegionSelected, which moves the flow on to
        // the EULA.
        fragment.setRegionSelectionListener(this);

        getSupportFragmentManager().beginTransaction()
                .replace(ResourceIds.IdRes.fragmentContainer, fragment)
                .commit();
    }

}
