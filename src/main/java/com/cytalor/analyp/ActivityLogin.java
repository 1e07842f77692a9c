/*
 * Gates entry to the app: when the accounts table in App.database holds any row, the screen
 * forwards to ActivityMain. Otherwise it waits for the consent checkbox to be ticked before
 * opening ActivityWebview, and its privacy link opens the same web view with a flag set.
 */
package com.cytalor.analyp;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cytalor.analyp.utilis.App;

public class ActivityLogin extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lgn);
        CheckBox checkBox = findViewById(R.id.lgnCheckBox);

        // Only the row count is used; no column of any row is read.
        Cursor cursor = App.database.rawQuery("SELECT * FROM accounts", null);

        if (cursor.getCount() != 0) {
            startActivity(new Intent(this, ActivityMain.class));
            finish();
        }
        cursor.close();

        findViewById(R.id.lgnButton).setOnClickListener(view -> {
            if (checkBox.isChecked()) {
                startActivity(new Intent(this, ActivityWebview.class));
                finish();
            } else {
                // With the box unticked, the user stays on this screen and sees a short notice.
                Toast.makeText(this, getString(R.string.check_required), Toast.LENGTH_SHORT).show();
            }
        });


        findViewById(R.id.lgnPrivacy).setOnClickListener(view -> {
            Intent newIntent = new Intent(this, ActivityWebview.class);
            // Marks the request as a privacy view. Unlike the login button, this does not call
            // finish(), so back returns here.
            newIntent.putExtra("isPrivacy", true);
            startActivity(newIntent);
        });
    }

    /**
     * Opens the web view and finishes the same way as the login button, but without checking the
     * consent box.
     */
    public void loginClick(View view) {
        startActivity(new Intent(this, ActivityWebview.class));
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

}
