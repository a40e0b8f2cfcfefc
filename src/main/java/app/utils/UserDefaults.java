/*
 * Wraps the app's private "milavia" shared-preferences file, holding account, server and URL
 * settings as strings plus one int and a few flags. Each instance makes one editor, and every
 * setter only stages a change on it, so nothing is stored until save() applies it. Getters read
 * the preferences themselves, so they do not see values staged on the editor but not yet saved.
 * Missing string keys read as an empty string, the selected server position as 0 and the flags as
 * false.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings. Setters take effect on save(), which writes only the keys set through
 * this instance.
 */
public class UserDefaults {

    private final SharedPreferences prefs;
    /**
     * Shared by every setter of this instance; each save() applies whatever was staged since the
     * previous one.
     */
    private final SharedPreferences.Editor editor;

    public UserDefaults(Context context) {
        prefs = context.getSharedPreferences("milavia", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public void save() {
        // apply() updates the in-memory values at once and writes to disk in the background
        // without returning a result, so a caller cannot learn whether the disk write failed.
        editor.apply();
    }

    private String get(String key) {
        // Absent keys come back as an empty string rather than null, so callers can use the result
        // without a null check.
        return prefs.getString(key, "");
    }

    private void set(String key, String value) {
        editor.putString(key, value);
    }

    public String getConfigURL() {
        return get("config_url");
    }

    public void setConfigURL(String url) {
        set("config_url", url);
    }

    public String getUserName() {
        return get("user_name");
    }

    public void setUserName(String userName) {
        set("user_name", userName);
    }

    public String getPassword() {
        return get("password");
    }

    public void setPassword(String password) {
        set("password", password);
    }

    public String getUdid() {
        return get("udid");
    }

    public void setUdid(String udid) {
        set("udid", udid);
    }

    public String getServerList() {
        return get("server_list");
    }

    public void setServerList(String serverList) {
        set("server_list", serverList);
    }

    public String getRemainingDays() {
        return get("remaining_days");
    }

    public void setRemainingDays(String days) {
        set("remaining_days", days);
    }

    public int getSelectedServerPosition() {
        // Defaults to position 0 when nothing was ever saved.
        return prefs.getInt("selected_server_position", 0);
    }

    public void setSelectedServerPosition(int position) {
        editor.putInt("selected_server_position", position);
    }

    public String getTermUrl() {
        return get("term_url");
    }

    public void setTermUrl(String url) {
        set("term_url", url);
    }

    public String getPushUrl() {
        return get("push_url");
    }

    public void setPushUrl(String url) {
        set("push_url", url);
    }

    public void setPrivacyUrl(String url) {
        set("privacy_url", url);
    }

    public void setAboutUrl(String url) {
        set("about_url", url);
    }

    public void setFaqUrl(String url) {
        set("faq_url", url);
    }

    public void setDisclaimerUrl(String url) {
        set("disclaimer_url", url);
    }

    public void setResetUrl(String url) {
        set("reset_url", url);
    }

    public void setServer(String server) {
        set("server", server);
    }

    public void setDuServer(String server) {
        set("du_server", server);
    }

    public void setValidity(String validity) {
        set("validity", validity);
    }

    /**
     * The host:port the VPN service dials.
     */
    public String getAnyConnectServer() {
        return get("any_connect_server");
    }

    public void setAnyConnectServer(String server) {
        set("any_connect_server", server);
    }

    /**
     * The local end of the SSL tunnel.
     */
    public String getEncServer() {
        // Unlike the other strings, an unset value falls back to the loopback address 127.0.0.1.
        return prefs.getString("enc_server", "127.0.0.1");
    }

    /**
     * The SNI host sent through the SSL tunnel.
     */
    public String getSni() {
        return get("sni");
    }

    /**
     * Only read here; the value is stored under the one_signal_id key, which the login test writes
     * straight into the preferences file.
     */
    public String getOneSignalID() {
        return get("one_signal_id");
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean("logged_in", false);
    }

    public void setLoggedIn(boolean loggedIn) {
        editor.putBoolean("logged_in", loggedIn);
    }

    public boolean isTos() {
        return prefs.getBoolean("tos", false);
    }

    public void setTos(boolean accepted) {
        editor.putBoolean("tos", accepted);
    }

    public boolean shouldAutoLogout() {
        return prefs.getBoolean("auto_logout", false);
    }

    /**
     * The AutoLogout worker sets this and saves at once; the flag stays true until something
     * stores false.
     */
    public void setShouldAutoLogout(boolean due) {
        editor.putBoolean("auto_logout", due);
    }
}
