package app.openconnect;

import java.util.UUID;

/**
 * Stand-in for ics-openconnect's VpnProfile (not served): a profile known by its UUID.
 */
public class VpnProfile {

    private final UUID uuid = UUID.randomUUID();

    public UUID getUUID() {
        return uuid;
    }
}
