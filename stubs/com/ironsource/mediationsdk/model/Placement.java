// Stand-in for ironSource's reward placement.
package com.ironsource.mediationsdk.model;

public class Placement {
}
