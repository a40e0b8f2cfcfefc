/*
 * Chooses the first real screen on launch. With no saved config URL it fetches remote config,
 * stores the page and config URLs it names, and opens DemoActivity or LoginActivity by the
 * logged-in flag. With a saved URL it creates a VPNConnector that binds in onResume and unbinds in
 * onPause and onDestroy. Each update from it waits 300 ms and then checks the connection state, a
 * pending auto-logout flag, the logged-in flag and whether the terms were accepted, before opening
 * DemoActivity, LoginActivity or TOSActivity.
 */
package com.milavia.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.openconnect.core.VPNConnector;
import app.utils.UserDefaults;

import com.milavia.Application;
import com.milavia.R;
import com.milavia.requestHandler.ApiUtils;
import com.milavia.service.OpenVpnService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Only created when a config URL is already saved, so it stays null on the fetch path.
     */
    private VPNConnector mConn;
    /**
     * Kept so onDestroy can dispose the request if the screen closes before the reply.
     */
    private Disposable configRequest;
    private void gotoTos(){
        Intent intent = new Intent(this, TOSActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
    void openDemoActivity() {
        Intent intent = new Intent(this, DemoActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    void openLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Expects a "fields" object whose entries each hold a "stringValue", e.g.
     * {"fields":{"url":{"stringValue":"..."}}}. Once "url" is present, every other key read here
     * is required; a missing one throws into the catch, which only shows a toast and keeps the
     * user on this screen.
     */
    void fetchRemoteConfig() {
        configRequest = ApiUtils.getAPIService().getConfig(getString(R.string.config_url))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String str) {
                        // A null or empty body does nothing and shows no message.
                        if (str != null && !str.equalsIgnoreCase("")) {
                            try {

                                JSONObject json = new JSONObject(str);
                                if(json.has("fields")){
                                    JSONObject jsonObject = json.getJSONObject("fields");
                                    UserDefaults prefs = new UserDefaults(getApplicationContext());
                                    // Without "url", nothing is saved and no screen is opened.
                                    if (jsonObject.has("url")) {
                                        JSONObject jsonUrl = jsonObject.getJSONObject("url");
                                        JSONObject jsonResetUrl = jsonObject.getJSONObject("reset_url");
                                        JSONObject jsonPrivacyUrl = jsonObject.getJSONObject("privacyUrl");
                                        JSONObject jsonAboutUrl = jsonObject.getJSONObject("aboutUrl");
                                        JSONObject jsonTermUrl = jsonObject.getJSONObject("termUrl");
                                        JSONObject jsonFaqUrl = jsonObject.getJSONObject("faqUrl");
                                        JSONObject jsonDisclaimerUrl = jsonObject.getJSONObject("disclaimerUrl");
                                        JSONObject jsonPushUrl = jsonObject.getJSONObject("push_url");
                                        String privacyUrl = jsonPrivacyUrl.getString("stringValue");
                                        String aboutUrl = jsonAboutUrl.getString("stringValue");
                                        String termUrl = jsonTermUrl.getString("stringValue");
                                        String faqUrl = jsonFaqUrl.getString("stringValue");
                                        String disclaimerUrl = jsonDisclaimerUrl.getString("stringValue");
                                        String pushUrl = jsonPushUrl.getString("stringValue");

                                        prefs.setPrivacyUrl(privacyUrl);
                                        prefs.setAboutUrl(aboutUrl);
                                        prefs.setTermUrl(termUrl);
                                        prefs.setFaqUrl(faqUrl);
                                        prefs.setDisclaimerUrl(disclaimerUrl);
                                        prefs.setPushUrl(pushUrl);
                                        // The page URLs are saved before the config and reset URLs
                                        // are read. If one of those two lacks "stringValue", the
                                        // page URLs stay stored with no config URL, so the next
                                        // launch fetches again.
                                        prefs.save();

                                        String configUrl = jsonUrl.getString("stringValue");
                                        String resetUrl = jsonResetUrl.getString("stringValue");
                                        prefs.setConfigURL(configUrl);
                                        prefs.setResetUrl(resetUrl);
                                        prefs.save();
                                        // The terms flag is not checked on this path, only the
                                        // logged-in flag.
                                        if (prefs.isLoggedIn()){
                                            openDemoActivity();
                                        }else {
                                            openLoginActivity();
                                        }
                                    }
                                }else {
                                    Toast.makeText(getApplicationContext(), "Cant Establish connection", Toast.LENGTH_SHORT).show();
                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request only shows a toast; the splash screen stays open.
                        Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        TextView versionTV = findViewById(R.id.tv_version);
        ImageView imageView = findViewById(R.id.bg_image);
        Glide.with(this)
                .load(R.drawable.background_world)
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(25)))
                .into(imageView);


        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            versionTV.setText("Version: "+version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        UserDefaults savedPrefs = new UserDefaults(getApplicationContext());
        // Once a config URL is stored, later launches skip the fetch and take the VPN path.
        if (savedPrefs.getConfigURL().isEmpty()) {
            fetchRemoteConfig();
        } else {

            mConn = new VPNConnector(this, true) {
                @Override
                public void onUpdate(OpenVpnService service) {
                    // Each onUpdate call posts its own check 300 ms later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Any state other than 5 goes through the logout and login checks;
                            // state 5 sets both Application flags and opens DemoActivity directly.
                            if (service.getConnectionState() != 5) {
                                UserDefaults prefs = new UserDefaults(getApplicationContext());
                                // A pending auto-logout stops the VPN, ignoring any exception,
                                // clears the login, validity and remaining days, and resets its
                                // own flag so it runs once.
                                if(prefs.shouldAutoLogout()){
                                    try {
                                        SplashActivity.this.mConn.service.stopVPN();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    prefs.setLoggedIn(false);
                                    prefs.setValidity("");
                                    prefs.setRemainingDays("");
                                    prefs.setShouldAutoLogout(false);
                                    prefs.save();
                                    if (savedPrefs.isTos()){
                                        openLoginActivity();
                                    }else {
                                        gotoTos();
                                    }
                                    return;
                                }else if (!prefs.isLoggedIn()) {
                                    if (savedPrefs.isTos()){
                                        openLoginActivity();
                                    }else {
                                        gotoTos();
                                    }
                                    return;
                                }
                            }
                            else{
                                Application.isOpenConnect = true;
                                Application.isConnected = true;
                            }
                            // Reached when the state is 5, or when the user is logged in with no
                            // pending auto-logout.
                            openDemoActivity();
                        }
                    }, 300);
                }
            };
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (configRequest != null) {
            configRequest.dispose();
        }
        if (mConn != null) {
            mConn.stopActiveDialog();
            mConn.unbind();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mConn != null) {
            // Bound on every resume and unbound in onPause, so updates arrive only while this
            // screen is in the foreground.
            mConn.bind();
        }
    }

    @Override
    protected void onPause() {
        if (mConn != null) {
            mConn.stopActiveDialog();
            mConn.unbind();
        }
        super.onPause();

    }
}
