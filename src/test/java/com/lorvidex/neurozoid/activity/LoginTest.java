package com.lorvidex.neurozoid.activity;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.TextView;

import com.lorvidex.neurozoid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void emptyUsernameIsRefused() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        login.btnLogin_Click(null);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(login.getString(R.string.error_username_empty), message.getText().toString());
    }
}
