/*
 * Immutable value holding the fields of an activation transfer receipt: nine strings and a numeric
 * contentEpoch, with equality, hashing and a text form built from all of them. equals and hashCode
 * cover the same ten fields, so receipts with identical values compare equal and hash alike, and
 * they can serve as map keys or set members.
 */
package unnamed;

public final class ActivationTransferReceipt {
    public final String activatedAt;
    public final String deviceId;
    public final String deviceKey;
    public final long contentEpoch;
    public final String expires;
    public final String mac;
    public final String requestId;
    public final String restoreKey;
    public final String sources;
    public final String status;

    /**
     * Arguments arrive in a different order from the field declarations; every string must be
     * non-null, because equals and hashCode call methods on each one.
     */
    public ActivationTransferReceipt(String requestId, String deviceId, String mac, String deviceKey, String restoreKey, String status, String expires, String sources, String activatedAt, long contentEpoch) {
        this.requestId = requestId;
        this.deviceId = deviceId;
        this.mac = mac;
        this.deviceKey = deviceKey;
        this.restoreKey = restoreKey;
        this.status = status;
        this.expires = expires;
        this.sources = sources;
        this.activatedAt = activatedAt;
        this.contentEpoch = contentEpoch;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof ActivationTransferReceipt) {
                ActivationTransferReceipt activationTransferReceipt = (ActivationTransferReceipt) obj;
                // Strings are compared by content and contentEpoch numerically; a difference in
                // any single field makes the receipts unequal.
                if (!this.requestId.equals(activationTransferReceipt.requestId) || !this.deviceId.equals(activationTransferReceipt.deviceId) || !this.mac.equals(activationTransferReceipt.mac) || !this.deviceKey.equals(activationTransferReceipt.deviceKey) || !this.restoreKey.equals(activationTransferReceipt.restoreKey) || !this.status.equals(activationTransferReceipt.status) || !this.expires.equals(activationTransferReceipt.expires) || !this.sources.equals(activationTransferReceipt.sources) || !this.activatedAt.equals(activationTransferReceipt.activatedAt) || this.contentEpoch != activationTransferReceipt.contentEpoch) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Builds the hash one field at a time through HashHelper.combine with multiplier 31,
        // starting from requestId's hash times 31, in declaration-independent constructor order.
        int hash = HashHelper.combine(HashHelper.combine(HashHelper.combine(HashHelper.combine(HashHelper.combine(HashHelper.combine(HashHelper.combine(HashHelper.combine(this.requestId.hashCode() * 31, 31, this.deviceId), 31, this.mac), 31, this.deviceKey), 31, this.restoreKey), 31, this.status), 31, this.expires), 31, this.sources), 31, this.activatedAt);
        long j = this.contentEpoch;
        // contentEpoch is added last through Long.hashCode, which folds its high and low 32 bits
        // into one int.
        return Long.hashCode(j) + hash;
    }

    public final String toString() {
        // Prints every field, deviceKey and restoreKey included, in the form
        // ActivationTransferReceipt(name=value, ...).
        StringBuilder sb = new StringBuilder();
        sb.append("ActivationTransferReceipt(requestId=");
        sb.append(this.requestId);
        sb.append(", deviceId=");
        sb.append(this.deviceId);
        sb.append(", mac=");
        sb.append(this.mac);
        sb.append(", deviceKey=");
        sb.append(this.deviceKey);
        sb.append(", restoreKey=");
        sb.append(this.restoreKey);
        sb.append(", status=");
        sb.append(this.status);
        sb.append(", expires=");
        sb.append(this.expires);
        sb.append(", sources=");
        sb.append(this.sources);
        sb.append(", activatedAt=");
        sb.append(this.activatedAt);
        sb.append(", contentEpoch=");
        sb.append(this.contentEpoch);
        sb.append(')');
        return sb.toString();
    }
}
