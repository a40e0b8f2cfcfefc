/*
 * Gson-mapped body of the login reply: each @SerializedName ties a JSON key to a field, and the
 * "ip_bundle" array becomes a list of Server objects. Keys missing from the JSON leave fields at
 * their Java defaults, which is 0 for ints and null for strings and the list.
 */
package com.milavia.requestHandler;

import com.milavia.model.Server;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LoginResponse {

    /**
     * This is 0 when the key is absent, so a 0 cannot be told apart from a missing code.
     */
    @SerializedName("response_code")
    private int responseCode;

    @SerializedName("message")
    private String message;

    @SerializedName("server_ip")
    private String serverIp;

    @SerializedName("server_ip_du")
    private String serverIPDu;

    @SerializedName("expire_in_days")
    private String expireDays;

    @SerializedName("validity_date")
    private String validityDate;

    /**
     * Both flags are plain ints, and they are 0 when absent.
     */
    @SerializedName("show_banner")
    private int showBanner;

    @SerializedName("show_full_screen")
    private int showFullScreen;

    /**
     * This is null, not empty, when "ip_bundle" is missing.
     */
    @SerializedName("ip_bundle")
    private ArrayList<Server> servers;

    public String getExpireDays() {
        return expireDays;
    }

    public String getMessage() {
        return message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getServerIPDu() {
        return serverIPDu;
    }

    public String getServerIp() {
        return serverIp;
    }

    /**
     * This returns the stored list object itself, so clearing it elsewhere also empties this
     * response's list.
     */
    public ArrayList<Server> getServers() {
        return servers;
    }

    public int getShowFullScreen() {
        return showFullScreen;
    }

    public int getShowBanner() {
        return showBanner;
    }

    public String getValidityDate() {
        return validityDate;
    }

    public void setExpireDays(String expireDays) {
        this.expireDays = expireDays;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setServerIPDu(String serverIPDu) {
        this.serverIPDu = serverIPDu;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public void setServers(ArrayList<Server> servers) {
        this.servers = servers;
    }

    public void setShowFullScreen(int showFullScreen) {
        this.showFullScreen = showFullScreen;
    }

    public void setShowBanner(int showBanner) {
        this.showBanner = showBanner;
    }

    public void setValidityDate(String validityDate) {
        this.validityDate = validityDate;
    }

    /**
     * Servers print through ArrayList's toString. Server has no toString override, so each entry
     * shows as a class name and hash rather than its fields.
     */
    @Override
    public String toString() {
        return "LoginResponse{" +
                "responseCode=" + responseCode +
                ", message='" + message + '\'' +
                ", serverIp='" + serverIp + '\'' +
                ", serverIPDu='" + serverIPDu + '\'' +
                ", expireDays='" + expireDays + '\'' +
                ", validityDate='" + validityDate + '\'' +
                ", showBanner=" + showBanner +
                ", showFullScreen=" + showFullScreen +
                ", servers=" + servers +
                '}';
    }
}
