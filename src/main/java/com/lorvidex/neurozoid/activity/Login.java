/*
 * Login screen that checks the username and password are filled in, may warn before a different
 * user logs in over stored ECG sessions, then authenticates through WcfHandler on a ProgressUtil
 * task. On success it saves the functions the account may use, empties the stored subject list and
 * finishes with RESULT_OK. The forgot-password link asks for confirmation, requests a reset for
 * the typed username and reports the outcome in a dialog. The settings button appears only when
 * dev options are visible or the build is debuggable.
 */
package com.lorvidex.neurozoid.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvidex.neurozoid.R;
import com.lorvidex.neurozoid.backend.WcfHandler;
import com.lorvidex.neurozoid.backend.result.BackendResult;
import com.lorvidex.neurozoid.data.EcgSession;
import com.lorvidex.neurozoid.data.NeuroZoidDatabase;
import com.lorvidex.neurozoid.util.ProcessException;
import com.lorvidex.neurozoid.util.ProgressUtil;
import com.lorvidex.neurozoid.util.ProgressUtilRunnable;

import java.util.ArrayList;
import java.util.List;

public class Login extends ActivityBaseNoActionBar {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        TextView tv = (TextView)findViewById(R.id.btn_forgot_password);
        tv.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);


        // Read once in onCreate, so a change to this setting takes effect only the next time the
        // screen is created.
        boolean isEnableDevOptionsVisible = SettingsMain.getEnableDevOptionsVisible(this);

        // If development options are displayed or
        // this is a debuggable build enable the login settings button
        if (isEnableDevOptionsVisible || ProcessException.isDebuggable()) {
            View button = findViewById(R.id.btn_settings);
            button.setVisibility(View.VISIBLE);
        }

        // A username saved under "username" is prefilled and focus moves to the password field. A
        // missing or empty value leaves both fields as laid out.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String savedUsername = pref.getString("username", null);

        if (savedUsername != null && !savedUsername.isEmpty()) {

            TextView username = (TextView)findViewById(R.id.txt_email_address);

            username.setText(savedUsername);

            View password = findViewById(R.id.txt_password);

            password.requestFocus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hands this activity to ProcessException every time the screen comes to the front.
        ProcessException.setContext(this);
    }

    /**
     * Opens SettingsMain on top of the login screen; the button can only be reached when onCreate
     * has made it visible.
     */
    public void btnSettings_Click(View btn) {
        Intent intent = new Intent(this, SettingsMain.class);

        startActivity(intent);
    }

    /**
     * The username is read at click time and captured by the dialog callbacks below, so the reset
     * uses the text present when the link was tapped.
     */
    public void btnForgotPassword_Click(View btn) {
        EditText edtUsername = (EditText)findViewById(R.id.txt_email_address);

        String username = edtUsername.getText().toString();
        Resources res = getResources();
        String msg = "";

        // Only emptiness is checked, after trimming; the untrimmed text is what gets sent for the
        // reset.
        if ("".equals(username.trim()))
        {
            msg = res.getString(R.string.error_username_empty);
        }

        if (!"".equals(msg))
        {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.authentication)
                    .setMessage(msg)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        }
        else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.authentication)
                    .setMessage(R.string.login_confirm_msg_forgotten_your_password)
                    .setIcon(android.R.drawable.ic_menu_help)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Runs the reset through WcfHandler inside the progress task and posts
                            // the result dialog through runOnUiThread. Finish and Cancel do
                            // nothing.
                            ProgressUtil.getInstance().startProgressTask(Login.this, R.string.processing, new ProgressUtilRunnable() {
                                @Override
                                public void Run() {
                                    BackendResult result = WcfHandler.getInstance().resetPassword(username);
                                    boolean res = result.isSuccess();
                                    // Success and failure each pick a message and an icon. The
                                    // message string is used as a format with the username as its
                                    // argument, so a template containing %s shows the typed
                                    // address.
                                    int messageId = res ? R.string.success_reset_password : R.string.error_reset_password;
                                    int iconId = res ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert;

                                    Login.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Resources res = getResources();
                                            new AlertDialog.Builder(Login.this)
                                                    .setTitle(R.string.authentication)
                                                    .setMessage(String.format(res.getString(messageId), username))
                                                    .setIcon(iconId)
                                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                        }
                                                    }).show();
                                        }
                                    });
                                }

                                @Override
                                public void Finish() {

                                }

                                @Override
                                public void Cancel() {

                                }
                            });
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).show();
        }
    }

    public void btnLogin_Click(View btn) {
        EditText edtUsername = (EditText)findViewById(R.id.txt_email_address);
        EditText edtPassword = (EditText)findViewById(R.id.txt_password);

        final String username = edtUsername.getText().toString();
        // Final so that the dialog and progress callbacks can capture both values.
        final String password = edtPassword.getText().toString();
        Resources res = getResources();
        String msg = "";

        // The username is checked first, so with both fields blank only the username error
        // appears. Whitespace-only input counts as blank, but the untrimmed values are what get
        // sent.
        if ("".equals(username.trim()))
        {
            msg = res.getString(R.string.error_username_empty);
        }
        else if ("".equals(password.trim()))
        {
            msg = res.getString(R.string.error_password_empty);
        }

        if (!"".equals(msg))
        {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.authentication)
                    .setMessage(msg)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        }
        else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // Defaults to an empty string here, unlike in onCreate, so the equals call below never
            // sees null.
            String savedUsername = pref.getString("username", "");
            boolean isRelogin = pref.getBoolean("isRelogin", false);

            // The warning path runs only when the "isRelogin" flag is set and the saved username
            // differs from the one WcfHandler currently holds. Otherwise, or when
            // loadEcgSessions(false) returns no sessions, authentication starts at once.
            if(isRelogin && !savedUsername.equals(WcfHandler.getInstance().getUsername())) {
                NeuroZoidDatabase db = new NeuroZoidDatabase(this);

                List<EcgSession> unsentSessions = db.loadEcgSessions(false);

                if (unsentSessions.size() > 0) {
                    // Yes continues with the same credentials; No only closes the dialog and
                    // leaves the user on this screen.
                    new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.warning)
                            .setMessage(R.string.main_logout_warning)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startAuth(username, password);
                                }
                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
                else {
                    startAuth(username, password);
                }
            }
            else {
                startAuth(username, password);
            }
        }
    }

    private void startAuth(final String username, final String password) {
        ProgressUtil.getInstance().startProgressTask(Login.this, R.string.authenticating, new ProgressUtilRunnable() {
            @Override
            public void Run() {
                // Runs inside the progress task. A failed result only shows the
                // invalid-credentials dialog and leaves the fields for another try.
                BackendResult result = WcfHandler.getInstance().auth(username, password);

                boolean res = result.isSuccess();

                if (!res) {
                    Login.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(Login.this)
                                    .setTitle(R.string.authentication)
                                    .setMessage(R.string.error_username_or_password_invalid)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    }).show();
                        }
                    });
                } else {
                    // Store functions the user can access
                    SettingsMain.setFunctionsSupported(Login.this, WcfHandler.getInstance().getAuthFunctions());

                    // Every successful login replaces the stored subjects with an empty list.
                    clearSubjects(Login.this);

                    // Result code is RESULT_OK
                    setResult(RESULT_OK);

                    finish();
                }
            }

            @Override
            public void Finish() {

            }

            @Override
            public void Cancel() {

            }
        });
    }

    /**
     * Static, so it can be called with any Context without a Login instance. It clears the
     * subjects by storing an empty list through a new NeuroZoidDatabase.
     */
    public static void clearSubjects(Context context) {
        NeuroZoidDatabase db = new NeuroZoidDatabase(context);

        db.storeSubjects(new ArrayList<>());
    }
}
