package a3;

/**
 * Stand-in for the consent SDK's request parameters, built with d_2.a_2.
 */
public class d_2 {
    private final boolean underAgeOfConsent;
    private final a3.a_2 debugSettings;

    private d_2(boolean underAgeOfConsent, a3.a_2 debugSettings) {
        this.underAgeOfConsent = underAgeOfConsent;
        this.debugSettings = debugSettings;
    }

    public static class a_2 {
        private boolean underAgeOfConsent;
        private a3.a_2 debugSettings;

        /** Whether the user is under the age of consent. */
        public a_2 c(boolean underAgeOfConsent) {
            this.underAgeOfConsent = underAgeOfConsent;
            return this;
        }

        public a_2 b(a3.a_2 debugSettings) {
            this.debugSettings = debugSettings;
            return this;
        }

        public d_2 a() {
            return new d_2(underAgeOfConsent, debugSettings);
        }
    }
}
