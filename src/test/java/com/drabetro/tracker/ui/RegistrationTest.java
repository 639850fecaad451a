/*
 * Covers how a first launch registers the user. An install-referrer broadcast is sent before
 * MainActivity starts, then the stored preferences, the screen shown and the analytics log are
 * checked, while the test server accepts or refuses the campaign code. Phone registration is
 * driven through its screens: a phone number is typed, the PIN the server recorded for it is read
 * back, and that PIN is entered digit by digit into four fields.
 */
package com.drabetro.tracker.ui;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.drabetro.tracker.AppTestCase;
import com.drabetro.tracker.R;
import com.drabetro.tracker.manager.PackageManager;
import com.drabetro.tracker.ui.fragment.PackagesListFragment;
import com.drabetro.tracker.ui.fragment.RegistrationConfirmFragment;
import com.drabetro.tracker.ui.fragment.RegistrationFragment;
import com.drabetro.tracker.ui.widget.PinCodeEdit;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.junit.Test;

import java.io.File;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 2 and 3: partner or campaign installs, and registration by phone.
 */
public class RegistrationTest extends AppTestCase {

    private MainActivity installFrom(String referrer) {
        // The referrer arrives as the store's install-referrer broadcast before launch, with a
        // short idle in between so the app handles it first.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        idle(10);
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private static boolean asksHistory(MainActivity activity) {
        // getArguments is null for a fragment made without arguments, so this throws unless the
        // current screen was given some.
        return screen(activity).getArguments().getBoolean(PackagesListFragment.ARGUMENT_REQUEST_HISTORY);
    }

    @Test
    public void campaignInstallLandsConfirmedOnListWithHistory() {
        MainActivity activity = installFrom("utm_medium=partner&utm_campaign=spring&utm_content=" + CAMPAIGN_CODE);
        // The server accepts this campaign code, so the user ends up confirmed and on the list
        // without any phone step.
        assertTrue(prefs.isInstallFromPartner());
        assertEquals("spring", prefs.getCampaign());

        waitFor(() -> screen(activity) instanceof PackagesListFragment);
        assertTrue(prefs.getCurrentUserId() > 0);
        assertTrue(prefs.isConfirmed());
        assertTrue(asksHistory(activity));
        assertTrue(analyticsLogged("Succeed"));

        // The partner of the campaign is fetched with the first package, and its images saved.
        PackageManager.getInstance().addPackage("20450000000005", PackageManager.ACTION_ADD_MANUAL, false);
        waitFor(() -> app.getPartnersManager().getPartners().containsKey(1)
                && new File(app.getFilesDir(), "partner_1_active.png").exists());
        // Partner 1 matches the server's rule that the first campaign code it was given belongs to
        // partner id 1.
        assertEquals(1, app.getDatabaseManager().getPackage("20450000000005").getPartnerID());
    }

    @Test
    public void refusedCampaignCodeIsClearedAndPhoneRegistrationOpens() {
        MainActivity activity = installFrom("utm_campaign=spring&utm_content=EXPIRED1");
        waitFor(() -> prefs.getCurrentUserId() > 0);
        idle(100);
        // A refused code is stored as an empty string, while an install with no code leaves it
        // null, as the tests below check.
        assertEquals("", prefs.getCampaignCode());
        assertFalse(prefs.isConfirmed());
        assertTrue(screen(activity) instanceof RegistrationFragment);
        assertTrue(analyticsLogged("Expired"));
    }

    @Test
    public void partnerInstallWithoutCodeOpensPhoneRegistration() {
        MainActivity activity = installFrom("utm_medium=partner");
        waitFor(() -> screen(activity) instanceof RegistrationFragment);
        assertNull(prefs.getCampaignCode());
    }

    @Test
    public void referrerIsDecodedBeforeItsPairsAreRead() {
        // The percent-encoded = and & must be decoded before splitting; the pair without = is
        // skipped, and the empty utm_content leaves no campaign code.
        installFrom("utm_medium%3Dpartner%26utm_campaign%3Dautumn%26broken%26utm_content%3D");
        assertTrue(prefs.isInstallFromPartner());
        assertEquals("autumn", prefs.getCampaign());
        assertNull(prefs.getCampaignCode());
        assertTrue(prefs.isInstallHandled());
    }

    private MainActivity openPhoneRegistration() {
        MainActivity activity = launchRegistered();
        idle(100);
        screen(activity).getView().findViewById(R.id.button_reg_phone).performClick();
        idle(100);
        return activity;
    }

    /**
     * The PIN needs at least four characters; each goes into its own field in order, and a shorter
     * PIN makes substring throw.
     */
    private static void typePin(MainActivity activity, String pin) {
        View view = screen(activity).getView();
        int[] fields = {R.id.pin_edit_1, R.id.pin_edit_2, R.id.pin_edit_3, R.id.pin_edit_4};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) view.findViewById(fields[i])).setText(pin.substring(i, i + 1));
        }
    }

    @Test
    public void phoneAndPinConfirmTheUserAndOpenListWithHistory() {
        MainActivity activity = openPhoneRegistration();
        View view = screen(activity).getView();
        ((EditText) view.findViewById(R.id.edit_phone)).setText("0501234567");
        view.findViewById(R.id.button_continue).performClick();
        waitFor(() -> screen(activity) instanceof RegistrationConfirmFragment);
        idle(100);

        // The server keeps the PIN it generated under the phone the app stored, so reading it back
        // takes the place of the text message.
        typePin(activity, server.lastPin(prefs.getStoredPhone()));
        waitFor(() -> screen(activity) instanceof PackagesListFragment);
        assertTrue(prefs.isConfirmed());
        assertTrue(asksHistory(activity));
    }

    @Test
    public void emptyPhoneAndWrongPinShowTheirErrors() {
        MainActivity activity = openPhoneRegistration();
        View view = screen(activity).getView();
        MaterialEditText phone = view.findViewById(R.id.edit_phone);
        view.findViewById(R.id.button_continue).performClick();
        assertEquals(activity.getString(R.string.phone_error), String.valueOf(phone.getError()));

        phone.setText("0507654321");
        setOnline(false);
        view.findViewById(R.id.button_continue).performClick();
        // Offline, the continue button shows the no-connection toast instead of moving on.
        assertEquals(activity.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        setOnline(true);

        view.findViewById(R.id.button_continue).performClick();
        waitFor(() -> screen(activity) instanceof RegistrationConfirmFragment);
        idle(100);
        // Picks a PIN sure to differ from the real one.
        String wrongPin = server.lastPin(prefs.getStoredPhone()).equals("0000") ? "1111" : "0000";
        typePin(activity, wrongPin);
        View confirm = screen(activity).getView();
        waitFor(() -> confirm.findViewById(R.id.pin_error_text).getVisibility() == View.VISIBLE);
        PinCodeEdit pinEdit = confirm.findViewById(R.id.pin_edit);
        EditText first = pinEdit.findViewById(R.id.pin_edit_1);
        // After a wrong PIN, the first field is emptied and enabled for a new try, and the user
        // stays unconfirmed on the confirm screen.
        assertEquals("", first.getText().toString());
        assertTrue(first.isEnabled());
        assertFalse(prefs.isConfirmed());
        assertTrue(screen(activity) instanceof RegistrationConfirmFragment);
    }
}
