/*
 * The child's age group; the order is relied on by the tables indexed by ordinal.
 */
package app.support;

public enum AgeGroup {
    LITTLE, KID, TEEN;

    // Idle animation of Tako: younger children get a livelier, quicker one.
    public Motion animationParams() {
        switch (this) {
            case LITTLE:
                return new Motion(0.05F, 6.0F, 0.25F, 2400L);
            case KID:
                return new Motion(0.035F, 4.0F, 0.18F, 3200L);
            default:
                return new Motion(0.02F, 2.0F, 0.1F, 4200L);
        }
    }
}
