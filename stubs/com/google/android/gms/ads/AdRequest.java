package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's ad request. It carries nothing: no ads are fetched here.
 */
public class AdRequest {

    private AdRequest() {}

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
