/*
 * Presses each contact and legal button of SupportFragment on a Home activity and checks the
 * Intent it starts, as Robolectric records it. The click helper builds Home once per test and
 * reuses it. getNextStartedActivity removes the intent it returns, so each press is checked
 * against its own intent. Phone calls go through a confirmation AlertDialog and the CALL_PHONE
 * permission. callAfterYes confirms the dialog and runs the main looper before reading the result.
 * WhatsApp is checked with and without its package installed, and each legal page is built from
 * the captured intent.
 */
package com.sydebex;

import static android.Manifest.permission.CALL_PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SupportTest extends OfficeTestBase {
    Home home;

    /**
     * The lazily built Home is kept in the field, so later presses and shadow checks in the same
     * test use the same activity; setting it to null gives a fresh one.
     */
    Intent click(int button) {
        if (home == null) {
            home = home();
        }
        fragment(home, SupportFragment.class).getView().findViewById(button).performClick();
        // This returns null if the press started nothing.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void emailsTheOffice() {
        Intent chooser = click(R.id.btn_contact_on_email);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("info@taxi-office.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void opensMessenger() {
        Intent intent = click(R.id.btn_contact_on_messenger);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("fb-messenger://user/100000000000000", intent.getDataString());
    }

    Intent callAfterYes(int button) {
        click(button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the positive button posted before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void callsWithThePermission() {
        // With CALL_PHONE granted before the press, confirming must place the call directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CALL_PHONE);
        Intent call = callAfterYes(R.id.btn_contact_on_cell);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+44(0)1632 960111", call.getDataString());
    }

    @Test
    public void asksForThePermissionThenCallsTheNumberChosen() {
        Application application = RuntimeEnvironment.getApplication();
        // Ids are kept as strings so each row pairs a button with the number it must dial. The
        // second button has to dial its own number, not the first one's.
        String[][] buttons = {{"" + R.id.btn_contact_on_cell, "tel:+44(0)1632 960111"}, {"" + R.id.btn_contact_on_cell_one, "tel:+44(0)1632 960222"}};
        for (String[] button : buttons) {
            // A fresh Home for each round means the permission request and its code read below
            // belong to this button.
            home = null;
            shadowOf(application).denyPermissions(CALL_PHONE);
            // With the permission denied, confirming must not place a call, and CALL_PHONE must
            // have been requested instead.
            assertNotEquals(Intent.ACTION_CALL, callAfterYes(Integer.parseInt(button[0])).getAction());
            assertEquals(CALL_PHONE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(application).grantPermissions(CALL_PHONE);
            int code = shadowOf(home).getLastRequestedPermission().requestCode;
            // The grant is delivered with the request code Home itself used. Home must then dial
            // the number of the button pressed in this round.
            home.onRequestPermissionsResult(code, new String[]{CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
            assertEquals(button[1], shadowOf(home).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void opensWhatsAppOrItsStorePage() {
        // With no WhatsApp package installed, the press opens its store page and shows a toast.
        Intent store = click(R.id.btn_contact_on_whatsApp);
        assertEquals("market://details?id=com.whatsapp", store.getDataString());
        assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Registering the package with the shadow PackageManager makes the next press open a chat
        // intent instead.
        shadowOf(home.getPackageManager()).installPackage(whatsApp);
        Intent chat = click(R.id.btn_contact_on_whatsApp);
        assertEquals("com.whatsapp.Conversation", chat.getComponent().getClassName());
        assertEquals("+447700900123@s.whatsapp.net", chat.getStringExtra("jid"));
    }

    @Test
    public void opensTheLegalPages() {
        int[] buttons = {R.id.legalNoticeConstrain, R.id.termsConditionConstrain, R.id.privacyConstrain};
        // Terms and privacy open the same TermsPolicy class, so only the intent tells them apart.
        // Each page is built from the captured intent and must show its own title and text.
        Class<? extends AppCompatActivity>[] screens = new Class[]{LegalNotification.class, TermsPolicy.class, TermsPolicy.class};
        String[] titles = {"Legal notice", "Terms and conditions", "Privacy policy"};
        int[] texts = {R.string.legal_notice, R.string.terms, R.string.privacy_policy};
        for (int i = 0; i < buttons.length; i++) {
            Intent intent = click(buttons[i]);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            AppCompatActivity page = Robolectric.buildActivity(screens[i], intent).setup().get();
            assertEquals(titles[i], page.getSupportActionBar().getTitle());
            assertEquals(page.getString(texts[i]), ((TextView) page.findViewById(R.id.page_text)).getText().toString());
        }
    }
}
