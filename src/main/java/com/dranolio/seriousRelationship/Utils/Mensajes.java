package com.dranolio.seriousRelationship.Utils;

/**
 * A chat message as it is stored under Mensajes/<a>/<b>/<mID>. Two messages with the same mID are
 * the same message.
 */
public class Mensajes {
    private String me = "";
    private String im = "";
    private String ty = "";
    private String fr = "";
    private String to = "";
    private String mID = "";
    private String tm = "";

    public String getMe() { return me; }
    public String getIm() { return im; }
    public String getFr() { return fr; }
    public String getmID() { return mID; }
    public String getTm() { return tm; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Mensajes && mID.equals(((Mensajes) o).mID);
    }

    @Override
    public int hashCode() {
        return mID.hashCode();
    }
}
