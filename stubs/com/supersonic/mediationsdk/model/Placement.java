/* Stand-in for the ad mediation SDK (no registry serves it; an ad service): a rewarded placement. */
package com.supersonic.mediationsdk.model;

public class Placement {
}
