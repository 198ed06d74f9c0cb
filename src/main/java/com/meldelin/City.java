package com.meldelin;

/**
 * One VPN server of a list, as the API gives it: the city it stands in, its country and address,
 * and the decoded OpenVPN config text.
 */
public class City {

    private int id;
    private String name;
    private String country;
    private String address;
    private String config;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    /**
     * True while a connection is busy on the saved server at this city's address.
     */
    public boolean isConnected() {
        ApplicationController appController = ApplicationController.getInstance();
        City savedServer = appController.getSavedServer();
        return appController.connectionIsBusy && savedServer != null && savedServer.getAddress().equals(address);
    }
}
