/*
 * Main VPN screen that shows the saved server list, connects or disconnects the selected server
 * and displays live session statistics. Server entries are parsed from the JSON string kept in
 * UserDefaults into allServers, which the adapter renders; adapter callbacks drive connectServer,
 * stopConnection and the confirmation dialogs. A VPNConnector created in onResume and released in
 * onPause delivers service updates, which are marshalled to the UI thread and turned into status
 * text, connected flags and traffic figures. The refresh button re-runs device login, which
 * refreshes the stored server list, and a handler polls every HANDLER_INTERVAL ms for a forced
 * logout.
 */
package com.milavia.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.openconnect.VpnProfile;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;
import app.utils.FProgressHUD;
import app.utils.UserDefaults;

import com.milavia.Application;
import com.milavia.R;
import com.milavia.adapter.ServerListAdapter;
import com.milavia.model.OurUtility;
import com.milavia.model.Server;
import com.milavia.requestHandler.ApiUtils;
import com.milavia.service.OpenVpnService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.rbuild.mushroom.injector.phcyber.ssl.SSLHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.json.JSONArray;
import org.json.JSONObject;

public class DemoActivity extends AppCompatActivity implements ServerListAdapter.ServerCheckedChangedListener {


    /**
     * Views are looked up once in onCreate; every later method assumes onCreate has already run.
     */
    private TextView tvStatus, tvSessionTime;
    private TextView tvDownVolume, tvUpVolume, tvDownSpeed, tvUpSpeed;
    private RelativeLayout connectionView;
    private View statusView;
    private RecyclerView recyclerView;
    private ServerListAdapter adapter;
    private LinearLayout resultView, infoView;
    /**
     * Updated by onServerChanged with the position the adapter reported.
     */
    private int serverPosition = 0;
    /**
     * Device identifier sent with login; kept as a field so the permission callbacks in
     * initDeviceLogin can read it.
     */
    String udid;
    /**
     * Connection to the VPN service, rebuilt in every onResume and unbound in onPause, so it is
     * only usable between those two calls.
     */
    VPNConnector mConn;
    FProgressHUD progressHud;
    /**
     * Auto-logout polling period in milliseconds.
     */
    public long HANDLER_INTERVAL = 5000;
    private Handler logoutHandler;
    private Runnable logoutRunnable;


    /**
     * The same list instance is handed to the adapter in onCreate, so flag changes made here
     * followed by setData are what the list shows.
     */
    private ArrayList<Server> allServers = new ArrayList<>();


    /**
     * Builds a stable device string without any permission, used by initDeviceLogin when
     * ANDROID_ID is null.
     */
    public static String uniqueDeviceId(String tag) {
        // Because the expression starts with an empty string, each term is appended as text rather
        // than added: BOARD length 12, BRAND 7, DEVICE 15, MANUFACTURER 7 and PRODUCT 10 give the
        // digits 2, 7, 5, 7 and 0, so "27570" is hashed and widened to a long.
        long macSerial = ("" +

                Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.DEVICE.length() % 10

                        + Build.MANUFACTURER.length() % 10 + Build.PRODUCT.length() % 10
        ).hashCode();


        UUID deviceUuid;
        try {

            // A null tag throws a NullPointerException here, so the catch falls back to the hash
            // of "serial" for the low 64 bits.
            deviceUuid = new UUID(macSerial, tag.hashCode());

        } catch (Exception e) {
            deviceUuid = new UUID(macSerial, "serial".hashCode());
        }
        return deviceUuid.toString();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before the findViewById calls below, or they would all return
        // null.
        setContentView(R.layout.activity_demo);

        tvStatus = findViewById(R.id.tv_status);
        tvSessionTime = findViewById(R.id.tv_session_time);
        tvDownVolume = findViewById(R.id.tv_down_vol);
        tvUpVolume = findViewById(R.id.tv_up_vol);
        tvDownSpeed = findViewById(R.id.tv_down_speed);
        tvUpSpeed = findViewById(R.id.tv_up_speed);
        TextView tvRemainingDays = findViewById(R.id.tv_remaining_days);
        TextView tvVersion = findViewById(R.id.tv_version);
        connectionView = findViewById(R.id.connection_view);
        statusView = findViewById(R.id.status_view);
        recyclerView = findViewById(R.id.recycle_view);
        resultView = findViewById(R.id.result_view);
        infoView = findViewById(R.id.info_view);
        TextView btnRefresh = findViewById(R.id.btnRefresh);
        ImageView imageView = findViewById(R.id.bg_image);
        // Blurs the world background image with radius 25 for the backdrop.
        Glide.with(this)
                .load(R.drawable.background_world)
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(25)))
                .into(imageView);

        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // parseServers also assigns the field itself; the result is assigned again here so the
        // adapter below receives exactly the parsed list.
        allServers = parseServers(defaults.getServerList());


        //Init RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setClipToPadding(true);
        // The activity is both the context and the listener that receives onServerChanged and
        // onItemClicked.
        adapter = new ServerListAdapter(DemoActivity.this, allServers, this);
        recyclerView.setAdapter(adapter);


        try {
            // Package lookup can throw if the package is not found; the catch keeps the screen
            // usable with empty labels.
            tvRemainingDays.setText(defaults.getRemainingDays() + " Days Remaining");
            tvVersion.setText("Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
            e.printStackTrace();

        }


        btnRefresh.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Re-login is skipped while a tunnel is up, so the server list cannot be
                        // replaced under an active connection.
                        if (!Application.isConnected)
                            initDeviceLogin();
                    }
                }
        );


        // The HUD stays on screen until performLogin dismisses it, because auto-dismiss is off.
        progressHud = FProgressHUD.create(this)
                .setStyle(FProgressHUD.Style.PIE_DETERMINATE)
                .setAutoDismiss(false)
                .setLabel("Please wait");
    }

    /**
     * Binding a ServerSocket to the port is the test: an IOException, typically because another
     * socket holds the port, means it is taken.
     */
    private boolean isLocalPortFree(int port) {
        try {
            new ServerSocket(port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Recolours the status dot and rebuilds connected flags so at most one server, the saved
     * selection, is marked connected.
     */
    private void setConnectedView(boolean isConnected) {
        try {
            if (isConnected) {
                statusView.setBackground(getResources().getDrawable(R.drawable.circle_background_green));
                for (int i = 0; i < allServers.size(); i++) {
                    allServers.get(i).isConnected = false;
                }
                // The saved position indexes allServers directly; an out-of-range position throws,
                // the catch swallows it, and the adapter is not refreshed with the cleared flags.
                allServers.get(new UserDefaults(getApplicationContext()).getSelectedServerPosition()).isConnected = true;
                adapter.setData(allServers);
            } else {
                statusView.setBackground(getResources().getDrawable(R.drawable.circle_background_red));
                for (int i = 0; i < allServers.size(); i++) {
                    allServers.get(i).isConnected = false;
                }
                adapter.setData(allServers);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setStatusText(String status) {
        try {
            tvStatus.setText(status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirmation dialog shared by the disconnect buttons and by unchecking a server in the list.
     */
    private void showDisconnectAlert() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog_layout);


        AppCompatButton btn_yes = dialog.findViewById(R.id.yes_btn);
        AppCompatButton btn_no = dialog.findViewById(R.id.no_btn);
        // Confirming clears every connected flag and shows the server list again, then asks the
        // service to stop.
        btn_yes.setOnClickListener(view -> {
            dialog.dismiss();
            try {
                resultView.setVisibility(View.GONE);

                for (int i = 0; i < allServers.size(); i++) {
                    allServers.get(i).isConnected = false;
                }
                adapter.setData(allServers);

                stopConnection();
                recyclerView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }

        });

        btn_no.setOnClickListener(view ->
                dialog.dismiss()
        );
        dialog.show();
    }


    /**
     * Transparent window background lets the layout's own shape show; tapping outside or back
     * closes it.
     */
    private void showInfoAlert() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.info_dialog_layout);


        ImageView btnCancel = dialog.findViewById(R.id.infobtnCancel);


        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    /**
     * Reuses the confirm layout but replaces its message with a logout question.
     */
    private void showLogoutAlert() {

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog_layout);

        TextView message = dialog.findViewById(R.id.tv_dialog_message);
        AppCompatButton btn_yes = dialog.findViewById(R.id.yes_btn);
        AppCompatButton btn_no = dialog.findViewById(R.id.no_btn);


        message.setText("Are you sure want to Log out ?");
        // Stops the tunnel before clearing the logged-in flag, then replaces this screen with the
        // login screen.
        btn_yes.setOnClickListener(view -> {
            dialog.dismiss();
            stopConnection();
            UserDefaults def = new UserDefaults(getApplicationContext());
            def.setLoggedIn(false);
            def.save();
            startActivity(new Intent(DemoActivity.this, LoginActivity.class));
            finish();
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);


        });
        btn_no.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    /**
     * The VPN is started indirectly: GrantPermissionsActivity receives the profile UUID under the
     * package name plus ".UUID" and handles the rest.
     */
    private void startOpenConnectVPN(VpnProfile profile) {
        Intent intent = new Intent(this,
                GrantPermissionsActivity.class);
        intent.putExtra(getPackageName() + ".UUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);

    }

    /**
     * The vpnService argument is not read; state is taken from mConn.service instead, and updates
     * are ignored until onServerChanged has set isOpenConnect.
     */
    final void updateOpenConnectUI(OpenVpnService vpnService) {

        if (!Application.isOpenConnect) {
            return;
        }

        if (mConn == null || mConn.service == null) return;
        // Any state value not handled below leaves the status text and flags unchanged.
        final int connState = mConn.service.getConnectionState();
        // 1 = authenticating, 3 = authenticated, 4 = connecting, 5 = connected, 6 = disconnected
        switch (connState) {
            case 5:
                setStatusText(getString(R.string.connected));
                try {
                    setConnectedView(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Global isConnected is what the refresh button, auto-logout and updateStats
                // check.
                Application.isConnected = true;
                break;
            case 6:
                Application.isConnected = false;
                // Only a disconnect resets the attempt flag as well as the connected flag.
                Application.isConnectAttempted = false;
                try {
                    setConnectedView(false);
                    setStatusText(getString(R.string.disconnected));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                Application.isConnected = false;
                setStatusText(getString(R.string.connecting));
                break;
            case 1:
                Application.isConnected = false;
                setStatusText(getString(R.string.authenticating));
                break;
            case 3:
                Application.isConnected = false;
                setStatusText(getString(R.string.authenticated));
                break;
        }


    }

    /**
     * Turns the stored JSON array into Server objects and keeps only usable entries; it replaces
     * the allServers field as a side effect.
     */
    ArrayList<Server> parseServers(String serverList) {
        allServers = new ArrayList<>();
        try {
            // An empty or malformed string throws here and yields an empty list.
            JSONArray serverArray = new JSONArray(serverList);
            for (int j = 0; j < serverArray.length(); j++) {
                JSONObject serverObject = serverArray.getJSONObject(j);
                if (serverObject != null) {
                    // Every key is required: one entry missing any of them throws, and the whole
                    // parse returns an empty list rather than the entries read so far.
                    String serverIP = serverObject.getString("ip");
                    String bundleName = serverObject.getString("bundleName");
                    String ipName = serverObject.getString("ipName");
                    String note = serverObject.getString("note");
                    String typeTxt = serverObject.getString("typeTxt");
                    String priority = serverObject.getString("priority");
                    String config = serverObject.getString("config");
                    int type = serverObject.getInt("type");
                    int network = serverObject.getInt("network");
                    int connectionType = serverObject.getInt("connection_type");
                    String sslIP = serverObject.getString("ssl_ip");
                    Server server = new Server();
                    server.ip = serverIP;
                    server.bundleName = bundleName;
                    server.ipName = ipName;
                    server.note = note;
                    server.typeTxt = typeTxt;
                    server.priority = priority;
                    server.type = type;
                    server.config = config;
                    server.network = network;
                    server.connectType = connectionType;
                    server.sslIP = sslIP;

                    // Entries on network 0 or 1 are kept only when connection_type is 2; any other
                    // network is kept regardless of type. For example network 1 with type 0 is
                    // dropped, while network 3 with type 0 is kept.
                    if (network == 0 || network == 1) {
                        if (connectionType == 2) {
                            allServers.add(server);
                        }
                    } else {
                        allServers.add(server);
                    }

                }


            }
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        return allServers;
    }

    /**
     * Saves the chosen server's IP as the AnyConnect target, then launches the VPN either directly
     * or through a local SSL relay.
     */
    void connectServer(Server selectedServer) {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        defaults.setAnyConnectServer(selectedServer.ip);
        defaults.save();

        VpnProfile profile = null;

        if (ProfileManager.getProfiles().size() > 0) {
            profile = ProfileManager.getProfiles().iterator().next();
        } else {
            profile = ProfileManager.create("1.1.1.1");
        }

        // Type 2 servers go through SSLHelper: it listens on a free local port and forwards to the
        // host and port in sslIP, using the saved SNI value.
        if (selectedServer.connectType == 2) {
            try {
                int port = nextFreePort();
                // sslIP must have the form host:port; without a colon the split index throws, the
                // catch logs it, and the VPN is not started.
                SSLHelper.runSSL(DemoActivity.this, port, selectedServer.sslIP.split(":")[0], Integer.valueOf(selectedServer.sslIP.split(":")[1]), defaults.getSni());

                // The target is overwritten with the stored enc server plus the local relay port,
                // so the VPN connects through the relay instead of to server.ip.
                defaults.setAnyConnectServer(defaults.getEncServer() + ":" + port);
                defaults.save();
                startOpenConnectVPN(profile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            startOpenConnectVPN(profile);
        }
    }

    /**
     * Only called from onUpdate when the state is 5; shows the result panel with session time and
     * traffic, or falls back to the list.
     */
    void updateStats(OpenVpnService vpnService) {
        try {
            if (Application.isConnected && mConn.statsValid) {
                recyclerView.setVisibility(View.GONE);
                resultView.setVisibility(View.VISIBLE);
                tvSessionTime.setText(OpenVpnService.formatElapsedTime(vpnService.startTime.getTime()));
                // Speed labels read the delta counters and volume labels read the newStats
                // counters, with the boolean argument set differently for each pair.
                tvUpSpeed.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes, true));
                tvUpVolume.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false));
                tvDownSpeed.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes, true));
                tvDownVolume.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, false));
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                resultView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Contacts the login API, and on success stores credentials, server data and expiry, then
     * reloads the adapter from the new list.
     */
    void performLogin(String configURL, String userName, String password, String udid) {
        progressHud.show();
        // The progress animation is time based and unrelated to the request; the HUD is dismissed
        // whenever a response or error arrives.
        simulateProgressUpdate();
        // The request runs on the IO scheduler and its result is delivered on the main thread, so
        // the callbacks below may touch views.
        ApiUtils.getAPIService().login(configURL, userName, password + Application.getInstance().suffix, udid, "289", "4")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String respond) {
                        progressHud.dismiss();
                        // A null or empty body is ignored, leaving the HUD closed and stored data
                        // unchanged.
                        if (respond != null && !respond.equalsIgnoreCase("")) {
                            try {
                                JSONObject json = new JSONObject(respond);
                                String respCode = json.getString("response_code");

                                // Only response_code "1" is success, and even then nothing is
                                // stored unless ip_bundle has at least one entry.
                                if (respCode.equals("1")) {
                                    String server = json.getString("server_ip");
                                    String server_du = json.getString("server_ip_du");
                                    String remainingDays = json.getString("expire_in_days");
                                    JSONArray serverList = json.getJSONArray("ip_bundle");
                                    String validity = json.getString("validity_date");

                                    if (serverList != null && serverList.length() > 0) {
                                        UserDefaults defaults = new UserDefaults(getApplicationContext());
                                        defaults.setUserName(userName);
                                        defaults.setPassword(password);
                                        defaults.setServerList(serverList.toString());
                                        defaults.setServer(server);
                                        defaults.setDuServer(server_du);
                                        defaults.setRemainingDays(remainingDays);
                                        defaults.setValidity(validity);
                                        defaults.setLoggedIn(true);
                                        defaults.save();

                                        String[] perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        // The SD card copy of the credentials is written only if
                                        // storage permission was already granted; no prompt is
                                        // shown here.
                                        if (Application.hasPermissions(getApplicationContext(), perms)) {
                                            Application.getInstance()
                                                    .writeToSDFile(userName, password);
                                        }
                                        adapter.addData(parseServers(defaults.getServerList()));
                                    }
                                } else {
                                    String msg = json.getString("message");
                                    if (!msg.isEmpty()) {
                                        // A message containing "cannot use" clears the stored
                                        // server list and logs the user out on the next check;
                                        // other messages change nothing.
                                        if (msg.contains("cannot use")) {
                                            UserDefaults defaults = new UserDefaults(getApplicationContext());
                                            defaults.setServerList("");
                                            defaults.setLoggedIn(false);
                                            defaults.save();
                                        }
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }

                    }


                    @Override
                    public void onError(Throwable e) {
                        progressHud.dismiss();
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump interceptors act on every view this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Resolves a device identifier, persisting a new one when none is stored, then logs in with
     * the saved user name.
     */
    void initDeviceLogin() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        String userName = defaults.getUserName();
        udid = defaults.getUdid();
        if (udid == null || udid.length() == 0) {
            String androidId =
                    Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            // ANDROID_ID is preferred; uniqueDeviceId is the fallback only when it is null.
            if (androidId != null) {
                udid = androidId;

            } else {
                udid = uniqueDeviceId("milavia");
            }

            defaults = new UserDefaults(getApplicationContext());
            defaults.setUdid(udid);
            defaults.save();

            // The login runs in both the granted and the denied callback, so a refused permission
            // only skips writing the UDID file.
            Permissions.check(this/*context*/, Manifest.permission.WRITE_EXTERNAL_STORAGE/*permission*/, null /*rationale*/, new PermissionHandler() {
                @Override
                public void onGranted() {
                    Application.getInstance()
                            .runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    // The file write is pushed off the UI thread, while
                                    // performLogin below runs straight away without waiting for
                                    // it.
                                    Application.getInstance().writeUDIDToSDFile(udid);
                                }
                            });

                    UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                    // The saved user name is passed as both the user name and the password
                    // argument.
                    performLogin(userDefaults.getConfigURL(), userName, userName, udid);
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);
                    UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                    performLogin(userDefaults.getConfigURL(), userName, userName, udid);
                }
            });


        } else {

            // With a UDID already stored it is saved again and login starts immediately, without
            // any permission prompt.
            defaults = new UserDefaults(getApplicationContext());
            defaults.setUdid(udid);
            defaults.save();
            performLogin(defaults.getConfigURL(), userName, userName, udid);
        }
    }

    /**
     * Stops the bound service's tunnel if there is one, and calls OurUtility.stop in every case,
     * including when no service is bound.
     */
    void stopConnection() {
        Log.e("VPN : ", "Stopping");
        if (mConn != null && mConn.service != null) {
            mConn.service.stopVPN();
        }
        OurUtility.stop();
    }


    /**
     * Public View-argument handlers like this one fit android:onClick wiring in the layout; both
     * stop buttons go through the same confirmation.
     */
    public void stopResultView(View view) {
        showDisconnectAlert();
    }

    public void goToInfo(View view) {
        try {
            showInfoAlert();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Brings back the server list and connection panel without changing the connection itself.
     */
    public void goToList(View view) {
        try {
            resultView.setVisibility(View.GONE);
            connectionView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void logOut(View view) {
        showLogoutAlert();
    }

    public void stopVPN(View view) {
        showDisconnectAlert();
    }

    // Picks a random free local port in the range 11999..12998
    public int nextFreePort() {

        // new Random().nextInt(1000) gives 0..999, so adding 11999 lands in the commented range,
        // for example 487 becomes 12486.
        int portNumberSet = new Random().nextInt(1000);

        // Retries with a fresh random offset until a bind succeeds; if every port in the range is
        // taken, the loop never ends.
        while (true) {
            portNumberSet += 11999;
            if (isLocalPortFree(portNumberSet)) {
                return portNumberSet;
            }
            portNumberSet = new Random().nextInt(1000);
        }
    }

    @Override
    public void onItemClicked(int serverPosition, boolean isConnected) {
        if (isConnected) {
            try {
                recyclerView.setVisibility(View.GONE);
                resultView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            resultView.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onPause() {
        // mConn is assumed non-null, which holds because onResume always runs before onPause.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
        try {
            // Removing all callbacks stops the auto-logout polling while the screen is not in the
            // foreground; onResume starts a new handler.
            logoutHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh connector per resume; onUpdate may arrive on another thread, hence runOnUiThread
        // before touching views.
        mConn = new VPNConnector(DemoActivity.this, true) {
            @Override
            public void onUpdate(final OpenVpnService vpnService) {
                DemoActivity.this.runOnUiThread(() -> {
                    if (Application.isOpenConnect) {
                        // 5 = connected
                        if (mConn.service.getConnectionState() == 5)
                            updateStats(vpnService);
                    }
                    updateOpenConnectUI(vpnService);
                });
            }
        };

        checkAutoLogout();
    }

    /**
     * Polls the auto-logout flag immediately and then every HANDLER_INTERVAL ms until onPause
     * removes the callbacks.
     */
    private void checkAutoLogout() {
        logoutHandler = new Handler();
        logoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (new UserDefaults(getApplicationContext()).shouldAutoLogout()) {
                    // Logout is deferred while a tunnel is up; the check simply repeats on the
                    // next tick.
                    if (!Application.isConnected) {
                        stopConnection();
                        gotoLogin();
                    }
                }
                // Re-posting even after gotoLogin is harmless because finishing the activity
                // triggers onPause, which clears the handler.
                logoutHandler.postDelayed(this, HANDLER_INTERVAL);
            }
        };
        logoutHandler.post(logoutRunnable);
    }

    /**
     * Clears login and subscription data, including the auto-logout flag so the check does not
     * fire again after the next login.
     */
    private void gotoLogin() {
        UserDefaults sp = new UserDefaults(getApplicationContext());
        sp.setLoggedIn(false);
        sp.setValidity("");
        sp.setRemainingDays("");
        // Resetting the flag here keeps the next DemoActivity from logging out straight away.
        sp.setShouldAutoLogout(false);
        sp.save();
        startActivity(new Intent(DemoActivity.this, LoginActivity.class));
        finish();
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
    }

    @Override
    public void onServerChanged(int serverPosition, boolean isConnected) {
        this.serverPosition = serverPosition;
        if (isConnected) {
            stopConnection();
            UserDefaults defaults = new UserDefaults(getApplicationContext());
            defaults.setSelectedServerPosition(serverPosition);
            defaults.save();

            Server selectedServer = allServers.get(serverPosition);
            // Enabling isOpenConnect before connecting lets updateOpenConnectUI and onUpdate start
            // acting on service state.
            Application.isOpenConnect = true;
            connectServer(selectedServer);
        } else {
            showDisconnectAlert();
        }
    }


    /**
     * Fakes smooth HUD progress: the first tick runs after 50 ms and the next every 30 ms, so
     * progress reaches 100 at about 50 + 99 × 30 = 3020 ms.
     */
    public void simulateProgressUpdate() {
        progressHud.setMaxProgress(100);
        Handler progressUpdateHandler = new Handler();
        progressUpdateHandler.postDelayed(new Runnable() {
            int progress;

            @Override
            public void run() {
                ++progress;
                progressHud.setProgress(progress);
                if (progress < 100) {
                    // Ticks stop at 100; progress is reset to 0 but not reposted, so each login
                    // gets its own handler and runnable.
                    progressUpdateHandler.postDelayed(this, 30);
                } else {
                    progress = 0;
                }
            }
        }, 50);
    }
}
