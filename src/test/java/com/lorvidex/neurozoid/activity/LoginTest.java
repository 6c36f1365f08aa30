/*
 * Covers Login's refusals and recovery paths. An empty username is refused without a backend. A
 * wrong password gets the invalid-credentials message, and Login stays open. A login started on a
 * screen that is then destroyed must still let the next login complete. A forgotten password is
 * confirmed, then reset. The backend is stopped after every test, even the first, which never
 * starts it.
 */
package com.lorvidex.neurozoid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.IBinder;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvidex.neurozoid.AppDriver;
import com.lorvidex.neurozoid.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void tearDown() throws Exception {
        BackendServer.stop();
    }

    private static String message(AlertDialog dialog) {
        // Reads the framework's message view, so it works for any AlertDialog whatever builder set
        // the text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void emptyUsernameIsRefused() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        login.btnLogin_Click(null);

        // getLatestDialog returns a plain Dialog; the cast relies on the refusal being an
        // AlertDialog.
        assertEquals(login.getString(R.string.error_username_empty), message((AlertDialog) ShadowAlertDialog.getLatestDialog()));
    }

    @Test
    public void wrongPasswordGetsTheInvalidCredentialsMessage() throws Exception {
        AppDriver.startBackend();
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        Login login = AppDriver.logIn(main, "anna@example.com", "wrong-pass");

        // A ProgressDialog is shown while the request runs; the answer is the first later dialog
        // that is not one.
        AppDriver.waitUntil("error dialog", 5000, () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(login.getString(R.string.error_username_or_password_invalid), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginRunningWhileTheScreenTurnedLeavesTheNextLoginWorking() throws Exception {
        AppDriver.startBackend();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ActivityController<Login> turned = AppDriver.follow(main, Login.class);
        ((EditText) turned.get().findViewById(R.id.txt_email_address)).setText("anna@example.com");
        ((EditText) turned.get().findViewById(R.id.txt_password)).setText("anna-pass1");
        turned.get().btnLogin_Click(null);
        // Android destroys the screen and removes the progress window it leaves
        IBinder token = ReflectionHelpers.callInstanceMethod(turned.get(), "getActivityToken");
        turned.pause().stop().destroy();
        WindowManagerGlobal.getInstance().closeAll(token, null, null);
        // The first login's tasks must end before the second Login starts, so both logins never
        // run at once.
        AppDriver.waitForAppTasks();

        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.txt_email_address)).setText("anna@example.com");
        ((EditText) login.findViewById(R.id.txt_password)).setText("anna-pass1");
        login.btnLogin_Click(null);
        // Login finishing is the sign that the second attempt succeeded.
        AppDriver.waitUntil("login", 15000, login::isFinishing);
    }

    @Test
    public void forgottenPasswordIsResetForAKnownUser() throws Exception {
        AppDriver.startBackend();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Login login = AppDriver.follow(main, Login.class).get();
        ((EditText) login.findViewById(R.id.txt_email_address)).setText("coach@example.com");

        login.btnForgotPassword_Click(null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.login_confirm_msg_forgotten_your_password), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The answer is a new dialog: neither the confirmation still recorded as latest nor the
        // progress dialog.
        AppDriver.waitUntil("reset answer", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != confirm
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // The success message is formatted with the address typed in the email field.
        assertEquals(login.getString(R.string.success_reset_password, "coach@example.com"), message(ShadowAlertDialog.getLatestAlertDialog()));
    }
}
