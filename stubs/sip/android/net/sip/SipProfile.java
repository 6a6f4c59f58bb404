// Stand-in for android.net.sip.SipProfile: android.net.sip is not in the SDK 35 android-all jar
// used here (the phone's SIP stack is a device). A plain value: user name, domain, port, password;
// its URI is "sip:user@domain".
package android.net.sip;

/**
 * Immutable SIP account value built through Builder, which trims and checks the names and port;
 * getUriString joins only user and domain.
 */
public class SipProfile {
    private final String userName;
    private final String domain;
    private final int port;
    private final String password;

    private SipProfile(Builder builder) {
        this.userName = builder.userName;
        this.domain = builder.domain;
        this.port = builder.port;
        this.password = builder.password;
    }

    public String getUriString() {
        return "sip:" + userName + "@" + domain;
    }

    public String getSipDomain() {
        return domain;
    }

    public static class Builder {
        private final String userName;
        private final String domain;
        private int port = 5060;
        private String password;

        /** Throws IllegalArgumentException when the user name or the domain is empty. */
        public Builder(String userName, String serverDomain) {
            // A blank or null name throws IllegalArgumentException in this stub, whereas Android's
            // Builder declares ParseException for names that do not form a valid URI.
            if (userName == null || userName.trim().isEmpty()) {
                throw new IllegalArgumentException("empty SIP user name");
            }
            if (serverDomain == null || serverDomain.trim().isEmpty()) {
                throw new IllegalArgumentException("empty SIP domain");
            }
            this.userName = userName.trim();
            this.domain = serverDomain.trim();
        }

        public Builder setPort(int port) {
            if (port < 1 || port > 65535) {
                throw new IllegalArgumentException("incorrect port: " + port);
            }
            this.port = port;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public SipProfile build() {
            return new SipProfile(this);
        }
    }
}
