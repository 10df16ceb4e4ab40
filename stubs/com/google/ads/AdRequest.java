// Stand-in for the old AdMob SDK (com.google.ads), which no registry serves: an ad request that asks for nothing.
package com.google.ads;

public class AdRequest {
}
