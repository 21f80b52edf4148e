/*
 * Holds one SIF target: an address string, a port, an SSL flag and a program type, with empty
 * strings, 0 and false from the no-argument constructor.
 */
package com.peldeto.ixapp.settings;

public class SifDestination {
    private String ip;
    private int port;
    private boolean useSSL;
    private String programType;

    public SifDestination(String ip, int port, boolean useSSL, String programType) {
        this.ip = ip;
        this.port = port;
        this.useSSL = useSSL;
        this.programType = programType;
    }

    public SifDestination() {
        ip = "";
        port = 0;
        useSSL = false;
        programType = "";
    }

    /**
     * Compares address and port only, ignoring useSSL and programType; dest and its address must
     * not be null, since equals is called on the address dest holds.
     */
    public boolean isDestIpAndPortEqual(SifDestination dest) {
        boolean res = false;

        if((dest.getIp().equals(this.getIp())) && (dest.getPort() == this.getPort())){
            res = true;
        }

        return res;
    }

    /**
     * Copies all four fields, including the two that isDestIpAndPortEqual ignores; the String
     * fields end up referring to the same objects as in dest.
     */
    public void copyDestination (SifDestination dest) {
        this.ip = dest.ip;
        this.port = dest.port;
        this.useSSL = dest.useSSL;
        this.programType = dest.programType;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public String getProgramType() {
        return programType;
    }

    public void setProgramType(String programType) {
        this.programType = programType;
    }
}
