/*
 * Immutable value holding a child device's id, token and label together with a PIN salt and hash,
 * all as strings, with equality based on all five.
 */
package app.support;

public final class ChildCredentials {
    public final String childLabel;
    public final String deviceId;
    public final String deviceToken;
    public final String pinHashHex;
    public final String pinSaltHex;

    /**
     * The parameter order matches the field order used by equals, hashCode and toString, but
     * differs from the order in which the fields are declared.
     */
    public ChildCredentials(String deviceId, String deviceToken, String childLabel, String pinSaltHex, String pinHashHex) {
        this.deviceId = deviceId;
        this.deviceToken = deviceToken;
        this.childLabel = childLabel;
        this.pinSaltHex = pinSaltHex;
        this.pinHashHex = pinHashHex;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof ChildCredentials) {
                ChildCredentials other = (ChildCredentials) o;
                if (deviceId.equals(other.deviceId)) {
                    if (deviceToken.equals(other.deviceToken)) {
                        if (childLabel.equals(other.childLabel)) {
                            if (pinSaltHex.equals(other.pinSaltHex)) {
                                if (pinHashHex.equals(other.pinHashHex)) {
                                    return true;
                                }
                            }
                            return false;
                        }
                        return false;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds in each field's hash with the usual multiply-by-31 step, in the same order as
        // equals, so equal objects hash equally. Every field must be non-null here as well.
        int result = deviceId.hashCode() * 31;
        result = (deviceToken.hashCode() + result) * 31;
        result = (childLabel.hashCode() + result) * 31;
        result = (pinSaltHex.hashCode() + result) * 31;
        return pinHashHex.hashCode() + result;
    }

    @Override
    public final String toString() {
        // The text names the type ChildCreds and prints every field as is, the token and PIN hash
        // included.
        return "ChildCreds(deviceId=" + deviceId + ", deviceToken=" + deviceToken + ", childLabel=" + childLabel + ", pinSaltHex=" + pinSaltHex + ", pinHashHex=" + pinHashHex + ")";
    }
}
