/*
 * Transparent yes/no activity that reports the answer through its result code, using the Record
 * constants. On any exit other than a button or a back press, it tells Record to clear its pending
 * stop confirmation.
 */
package com.lorvidex.neurozoid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lorvidex.neurozoid.R;

public class Confirm extends ActivityBaseNoActionBar {
    private boolean isHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.Theme_Transparent);
        setContentView(R.layout.activity_confirm);

        Intent intent = getIntent();
        // A missing extra reads as 0, which keeps the layout's own message text.
        int confirmMessageId = intent.getIntExtra("requestConfirmMessage", 0);
        if (confirmMessageId != 0) {
            TextView tv = (TextView)findViewById(R.id.txt_confirm_message);
            if (tv != null) {
                tv.setText(confirmMessageId);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // isHandled is set by both buttons and by the back key, so any other way of leaving, such
        // as switching apps, counts as no answer. The activity finishes on every pause, so it
        // never stays alive in the background.
        if (!isHandled) {
            Record.getInstance().clearConfirmingStop();
        }

        finish();
    }

    public void btnYes_Click(View btn) {
        isHandled = true;
        setResult(Record.RESULT_CODE_YES);
        finish();
    }

    public void btnNo_Click(View btn) {
        isHandled = true;
        setResult(Record.RESULT_CODE_NO);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            isHandled = true;
        }

        return   super.onKeyDown(keyCode, event);
    }

}
