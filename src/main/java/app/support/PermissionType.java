/*
 * The setup steps on the child's phone, in the order they are shown.
 */
package app.support;

public enum PermissionType {
    VPN, DEVICE_ADMIN, NOTIFICATIONS, LOCATION
}
