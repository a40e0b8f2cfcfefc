/*
 * Shows the terms page from the saved term URL in a WebView, under a toolbar titled with the app
 * name and version. The accept button saves the accepted flag and replaces this screen with
 * LoginActivity.
 */
package com.milavia.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.utils.UserDefaults;

import com.milavia.R;

public class TOSActivity extends AppCompatActivity {
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tos);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The home button and the default title are hidden; the toolbar's own title view shows
            // the name instead.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        }
        TextView versionTv = toolbar.findViewById(R.id.toolbar_title);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            // With versionName "2.0", the title reads the app string followed by " (V2.0)".
            versionTv.setText(getResources().getString(R.string.app) + " (V"+version+")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Without package info, the title falls back to the bare app name.
            versionTv.setText(R.string.app);
        }
        WebView webView = findViewById(R.id.web_view);
        UserDefaults prefs = new UserDefaults(getApplicationContext());
        // This URL is stored by SplashActivity's remote config fetch.
        webView.loadUrl(prefs.getTermUrl());
        findViewById(R.id.tos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptTos();
            }
        });
    }
    /**
     * SplashActivity reads this flag to decide between this screen and LoginActivity; finish()
     * keeps this screen off the back stack.
     */
    void acceptTos(){
        UserDefaults prefs = new UserDefaults(getApplicationContext());
        prefs.setTos(true);
        prefs.save();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();


    }

    /**
     * Returns true for every item, so none reaches the default handling; only the home item runs
     * the back action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                super.onBackPressed();
                break;
        }

        return true;
    }

}
