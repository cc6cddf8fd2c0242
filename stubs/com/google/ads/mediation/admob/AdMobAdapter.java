// Stand-in for the AdMob mediation adapter class (outside code that can't be had here); only its
// class object is passed, as the key of the network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
