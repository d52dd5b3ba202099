/*
 * FiltroBuscarActivity fills this plain holder from its form and stores it as Gson JSON. Gson
 * matches JSON keys to field names, so renaming a field changes its key, and a value saved under
 * the old name is no longer loaded into it.
 */
package com.dranolio.seriousRelationship.Utils;

/**
 * The search criteria that the deck and the search grid send. An empty string means no limit.
 */
public class CriteriosBuscar {
    /**
     * Holds "H", "F", or "" for both, as the filter screen writes it.
     */
    private String jeVeuxConnaitre = "";
    /**
     * The filter screen stores this trimmed and upper-cased.
     */
    private String paysCode = "";
    /**
     * All limits are kept as text: what the user typed, trimmed, with "" for no limit. Whoever
     * reads them has to parse them and handle input that is not a number.
     */
    private String maxDistance = "";
    private String maxAge = "";
    private String minAge = "";
    private String maxHauteur = "";
    private String minHauteur = "";
    private String maxPoids = "";
    private String minPoids = "";
    /**
     * Both flags start false, which is also what a new object has when nothing has been saved yet.
     */
    private boolean seulmentProfilsAvecPhotos;
    private boolean seulmentProfilsSansEnfants;

    public String getJeVeuxConnaitre() { return jeVeuxConnaitre; }
    public void setJeVeuxConnaitre(String jeVeuxConnaitre) { this.jeVeuxConnaitre = jeVeuxConnaitre; }
    public String getPaysCode() { return paysCode; }
    public void setPaysCode(String paysCode) { this.paysCode = paysCode; }
    public String getMaxDistance() { return maxDistance; }
    public void setMaxDistance(String maxDistance) { this.maxDistance = maxDistance; }
    public String getMaxAge() { return maxAge; }
    public void setMaxAge(String maxAge) { this.maxAge = maxAge; }
    public String getMinAge() { return minAge; }
    public void setMinAge(String minAge) { this.minAge = minAge; }
    public String getMaxHauteur() { return maxHauteur; }
    public void setMaxHauteur(String maxHauteur) { this.maxHauteur = maxHauteur; }
    public String getMinHauteur() { return minHauteur; }
    public void setMinHauteur(String minHauteur) { this.minHauteur = minHauteur; }
    public String getMaxPoids() { return maxPoids; }
    public void setMaxPoids(String maxPoids) { this.maxPoids = maxPoids; }
    public String getMinPoids() { return minPoids; }
    public void setMinPoids(String minPoids) { this.minPoids = minPoids; }
    public boolean isSeulmentProfilsAvecPhotos() { return seulmentProfilsAvecPhotos; }
    public void setSeulmentProfilsAvecPhotos(boolean seulmentProfilsAvecPhotos) { this.seulmentProfilsAvecPhotos = seulmentProfilsAvecPhotos; }
    public boolean isSeulmentProfilsSansEnfants() { return seulmentProfilsSansEnfants; }
    public void setSeulmentProfilsSansEnfants(boolean seulmentProfilsSansEnfants) { this.seulmentProfilsSansEnfants = seulmentProfilsSansEnfants; }
}
