package com.belsatec.voipconsole;

import org.json.JSONObject;

/**
 * Collection of servers
 */
public class ServerCollection extends CollectionBase {

    public ServerCollection() {
        // Request name the base collection uses to fetch the servers.
        super("getServersInfo");
    }

    @Override
    protected void addItem(JSONObject jsonServer) {
        addMember(new Server(jsonServer));
        super.addItem(jsonServer);
    }

    /**
     * Get a server at a given position
     * @param position where to get it from
     * @return the server at that position
     */
    public Server getServer(int position) {
        // The cast holds because addItem only ever stores Server objects.
        return (Server)members.get(position);
    }
}
