package com.dranolio.seriousRelationship.Utils;

import java.io.Serializable;

/**
 * A person's card, as the deck, the search grid and the chat summaries show it. The field names are
 * the keys of the database node Message/<a>/<b>, so a snapshot of that node maps onto this class.
 */
public class Cartas implements Serializable {
    private String idBd = "";
    private String uI = "";
    private String name = "";
    private String sex = "";
    private String pIU = "";
    private String paysCode = "";
    private String ville = "";
    private String age = "";
    private String distance = "";
    private String lM = "";
    private String lMTM = "";
    private int cMNL;
    private String blq = "";

    public String getIdBd() { return idBd; }
    public void setIdBd(String idBd) { this.idBd = idBd; }
    public String getuI() { return uI; }
    public void setuI(String uI) { this.uI = uI; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getSex() { return sex; }
    public void setSex(String sex) { this.sex = sex; }
    public String getpIU() { return pIU; }
    public void setpIU(String pIU) { this.pIU = pIU; }
    public String getPaysCode() { return paysCode; }
    public void setPaysCode(String paysCode) { this.paysCode = paysCode; }
    public String getVille() { return ville; }
    public void setVille(String ville) { this.ville = ville; }
    public String getAge() { return age; }
    public void setAge(String age) { this.age = age; }
    public void setDistance(String distance) { this.distance = distance; }
    public void setlM(String lM) { this.lM = lM; }
    public void setlMTM(String lMTM) { this.lMTM = lMTM; }
    public int getcMNL() { return cMNL; }
    public String getBlq() { return blq; }
}
