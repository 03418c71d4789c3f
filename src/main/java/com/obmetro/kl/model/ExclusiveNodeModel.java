package com.obmetro.kl.model;

/**
 * One exclusive node inside an ExclusiveNodeListModel group; the JSON keys are id, port, name,
 * node_ip, info and bind (0 means not bound to this user). equals is not overridden: callers
 * remove and look up nodes by identity.
 */
public class ExclusiveNodeModel {
    private int id;
    private int port;
    private String name;
    private String node_ip;
    private String info;
    private int bind;

    public ExclusiveNodeModel() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNode_ip() {
        return node_ip;
    }

    public void setNode_ip(String node_ip) {
        this.node_ip = node_ip;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public int getBind() {
        return bind;
    }

    public void setBind(int bind) {
        this.bind = bind;
    }
}
