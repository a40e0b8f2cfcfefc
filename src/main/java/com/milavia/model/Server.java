/*
 * Plain mutable record for one server entry, filled from the login response's server list.
 */
package com.milavia.model;

public class Server {
    public String ipName, ip, config, sslIP, priority, note, typeTxt, bundleName;
    public boolean isConnected;

    public int network; //0 all networks, 1 Etisalat, 2 DU
    public int type;
    public int  connectType;
}
