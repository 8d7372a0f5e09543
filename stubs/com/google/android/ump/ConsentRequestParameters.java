package com.google.android.ump;

/**
 * Stand-in for the consent SDK's request parameters, built with ConsentRequestParameters.Builder.
 */
public class ConsentRequestParameters {
    private final boolean underAgeOfConsent;
    private final ConsentDebugSettings debugSettings;

    /**
     * Both values are only stored and never read here; the SDK applies them to its consent
     * request.
     */
    private ConsentRequestParameters(boolean underAgeOfConsent, ConsentDebugSettings debugSettings) {
        this.underAgeOfConsent = underAgeOfConsent;
        this.debugSettings = debugSettings;
    }

    public static class Builder {
        private boolean underAgeOfConsent;
        private ConsentDebugSettings debugSettings;

        /** Whether the user is under the age of consent. */
        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
            this.underAgeOfConsent = underAgeOfConsent;
            return this;
        }

        public Builder setConsentDebugSettings(ConsentDebugSettings debugSettings) {
            this.debugSettings = debugSettings;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(underAgeOfConsent, debugSettings);
        }
    }
}
