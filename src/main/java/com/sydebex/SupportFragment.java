/*
 * Builds a support screen whose tappable rows open outside contact channels (an email chooser, a
 * Messenger profile, WhatsApp, two phone numbers) or in-app legal pages. onCreateView inflates the
 * layout and sends every row's clicks to onClick, which switches on the clicked view's id. Both
 * phone rows first ask for confirmation in a dialog. On API 23 and later, if CALL_PHONE is not
 * granted, requestPermission runs, and onRequestPermissionsResult places the call later, using the
 * oneOrTwo field set at click time to recall which number was picked. openWhatsApp checks the
 * install with whatsappInstalledOrNot and falls back to the store listing.
 */
package com.sydebex;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.Objects;

import static android.Manifest.permission.CALL_PHONE;

/**
 * The fragment itself is the one click listener for all eight rows, so a new row needs a
 * findViewById, a setOnClickListener(this) and a matching case in onClick.
 */
public class SupportFragment extends Fragment implements View.OnClickListener {
    /**
     * Row views found in onCreateView; each ConstraintLayout works as a button.
     */
    ConstraintLayout btn_contact_mail,btn_contact_messenger,btn_contact_phone,btn_contact_whatsapp;
    ConstraintLayout legalNoticeConstrain,termsConditionConstrain,privacyConstrain,btn_contact_on_cell_one;
    View v;
    // Remembers which number was chosen while the call permission is being requested
    String oneOrTwo = "";
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the XML root's layout parameters are not resolved
        // against the container; the root is kept in v for the lookups that follow.
        v = inflater.inflate(R.layout.support_fragment,null);

        btn_contact_messenger = v.findViewById(R.id.btn_contact_on_messenger);
        btn_contact_mail = v.findViewById(R.id.btn_contact_on_email);
        btn_contact_phone =  v.findViewById(R.id.btn_contact_on_cell);
        btn_contact_on_cell_one =  v.findViewById(R.id.btn_contact_on_cell_one);
        btn_contact_whatsapp = v.findViewById(R.id.btn_contact_on_whatsApp);
        legalNoticeConstrain = v.findViewById(R.id.legalNoticeConstrain);
        termsConditionConstrain = v.findViewById(R.id.termsConditionConstrain);
        privacyConstrain = v.findViewById(R.id.privacyConstrain);

        // Each registration pairs with a case in onClick, where the clicked view's id picks the
        // action.
        btn_contact_messenger.setOnClickListener(this);
        btn_contact_mail.setOnClickListener(this);
        btn_contact_phone.setOnClickListener(this);
        btn_contact_whatsapp.setOnClickListener(this);
        legalNoticeConstrain.setOnClickListener(this);
        termsConditionConstrain.setOnClickListener(this);
        privacyConstrain.setOnClickListener(this);
        btn_contact_on_cell_one.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View view) {
        // An id with no case here falls through with no action.
        switch (view.getId()){
            case R.id.btn_contact_on_email:
                // The type message/rfc822 narrows the chooser to apps that handle mail; setType
                // after setData clears the data URI, so the recipient comes only from EXTRA_EMAIL.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@taxi-office.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                try {
                    // Shown through a chooser; ActivityNotFoundException is caught so that having
                    // no handler gives a toast instead of a crash.
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getContext(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_contact_on_messenger:
                long id = Long.valueOf("100000000000000");
                // withAppendedId adds the numeric id as the last path segment of the fb-messenger
                // URI.
                Uri profileUri = ContentUris.withAppendedId(Uri.parse("fb-messenger://user/"), id);
                Intent fbIntent = new Intent(Intent.ACTION_VIEW, profileUri);
                try {
                    // Any failure to launch, such as no app handling the scheme, is reported by a
                    // toast.
                    startActivity(fbIntent);
                } catch (Exception e) {
                    Toast.makeText(getContext(), "Oops!Can't open Facebook messenger right now. Please try again later.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_contact_on_cell_one:

                // Set before the dialog so that, if permission must be requested first,
                // onRequestPermissionsResult dials this second number; any value other than "one"
                // selects it.
                oneOrTwo = "two";

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Do you wish to Call +44(0)1632 960222");

                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Runtime permission checks exist only from API 23 on. Below that,
                        // CALL_PHONE is granted at install, so the call starts directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (checkPermission()) {
                                Intent intentss = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+44(0)1632 960222"));
                                startActivity(intentss);
                            } else {
                                // No call is placed on this path; it happens in
                                // onRequestPermissionsResult once the user grants the permission.
                                requestPermission();
                            }
                        } else {
                            Intent intentss = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+44(0)1632 960222"));
                            startActivity(intentss);
                        }
                    }
                });

                AlertDialog dialogs = builder.create();
                dialogs.setIcon(R.drawable.phone);
                dialogs.show();
                break;
            case R.id.btn_contact_on_cell:

                // Marks the first number for the permission callback; the rest of this case
                // follows the same flow as the case above.
                oneOrTwo = "one";

                builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Do you wish to Call +44(0)1632 960111");

                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (checkPermission()) {
                                Intent intentss = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+44(0)1632 960111"));
                                startActivity(intentss);
                            } else {
                                requestPermission();
                            }
                        } else {
                            Intent intentss = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+44(0)1632 960111"));
                            startActivity(intentss);
                        }
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.setIcon(R.drawable.phone);
                dialog.show();
                break;
            case R.id.btn_contact_on_whatsApp:
                // Passed with its separators; openWhatsApp strips them before building the chat
                // id.
                openWhatsApp("+447700 900123");
                break;
            case R.id.legalNoticeConstrain:
                Intent intent =  new Intent(getActivity(),LegalNotification.class);
                startActivity(intent);
                break;
            // The same TermsPolicy activity is started for this row and the next, told apart only
            // by the "type" extra value, "terms" or "policy".
            case R.id.termsConditionConstrain:
                Intent intent1 =  new Intent(getActivity(),TermsPolicy.class);
                intent1.putExtra("type","terms");
                startActivity(intent1);
                break;
            case R.id.privacyConstrain:
                Intent intent2 =  new Intent(getActivity(),TermsPolicy.class);
                intent2.putExtra("type","policy");
                startActivity(intent2);
                break;
        }
    }
    private void openWhatsApp(String smsNumber) {
        if (smsNumber.equals("")) {
            Toast.makeText(getContext(), "Please add support whatsApp number", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean isWhatsappInstalled = whatsappInstalledOrNot("com.whatsapp");
        if (isWhatsappInstalled) {
            Intent sendIntent = new Intent(Intent.ACTION_MAIN);
            sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
            sendIntent.putExtra("jid", PhoneNumberUtils.stripSeparators(smsNumber) + "@s.whatsapp.net");

            startActivity(sendIntent);
        } else {
            Uri uri = Uri.parse("market://details?id=com.whatsapp");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            Toast.makeText(getContext(), "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
            }
        }
    }

    /**
     * getPackageInfo serves as a presence test: it throws NameNotFoundException when the package
     * is absent, which maps to false. requireNonNull makes a null context, as on a detached
     * fragment, fail at once with NullPointerException.
     */
    private boolean whatsappInstalledOrNot(String packageName) {
        PackageManager pm = Objects.requireNonNull(getContext()).getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
    /**
     * True only while CALL_PHONE is currently granted to the app.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getContext(), CALL_PHONE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses the fragment's requestPermissions, so the answer comes back to this fragment's
     * onRequestPermissionsResult with request code 1.
     */
    private void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), CALL_PHONE)) {
            requestPermissions(new String[]{CALL_PHONE}, 1);
        } else {
            requestPermissions(new String[]{CALL_PHONE}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled. An empty grantResults array, which happens when the
        // request is interrupted, places no call.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    boolean callAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (callAccepted) {

                        // oneOrTwo holds the number picked before the request: "one" means the
                        // first phone row, and any other value, empty included, dials the second.
                        if (oneOrTwo.equalsIgnoreCase("one")) {
                            Intent intentss = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+44(0)1632 960111"));
                            // Checked again just before starting, because ACTION_CALL needs the
                            // permission to be granted at launch time.
                            if (checkPermission())
                                startActivity(intentss);
                        } else {
                            Intent intentss = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+44(0)1632 960222"));
                            if (checkPermission())
                                startActivity(intentss);
                        }
                    }
                }
                break;
        }
    }
}
