/*
 * Obtains VPN consent through VpnService.prepare, then starts OpenVpnService, passing on the UUID
 * extra this screen was launched with, and finishes in either case.
 */
package com.milavia.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.milavia.service.OpenVpnService;

/**
 * Asks for the VPN permission when needed, then starts OpenVpnService with the profile's UUID.
 */
public class GrantPermissionsActivity extends Activity {

    private String uuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uuid = getIntent().getStringExtra(getPackageName() + ".UUID");
        Intent prepare = VpnService.prepare(this);
        // A null prepare intent means consent is already held, so the result handler runs at once
        // as if the user had accepted.
        if (prepare == null) {
            onActivityResult(0, RESULT_OK, null);
        } else {
            startActivityForResult(prepare, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent(this, OpenVpnService.class);
            intent.putExtra(getPackageName() + ".UUID", uuid);
            startService(intent);
        }
        // Finishes even when the user declines, in which case the service is not started.
        finish();
    }
}
