package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.disconnected.R;

/**
 * This fragment shows general legal information.
 */
public class LegalNoticeFragment extends PrivacyFragment {
    /**
     * Content and keyboard toggle come from PrivacyFragment; only the header title differs.
     */
    @Override
    protected void setupHeader() {
       headerView.setTitle(getString(R.string.legal_notice_title));
    }
}
