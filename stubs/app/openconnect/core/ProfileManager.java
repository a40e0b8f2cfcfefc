package app.openconnect.core;

import app.openconnect.VpnProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for ics-openconnect's ProfileManager (not served): the profiles made while the app runs.
 */
public class ProfileManager {

    private static final List<VpnProfile> profiles = new ArrayList<>();

    public static synchronized Collection<VpnProfile> getProfiles() {
        return new ArrayList<>(profiles);
    }

    /**
     * The host names the profile only: OpenVpnService dials the server that the app stored.
     */
    public static synchronized VpnProfile create(String hostname) {
        VpnProfile profile = new VpnProfile();
        profiles.add(profile);
        return profile;
    }
}
