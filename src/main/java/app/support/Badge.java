/*
 * Holds one badge: its id, title, icon resource, colour and whether it has been earned. Equality
 * and hashing cover all five fields.
 */
package app.support;

public final class Badge {
    public final String badgeId;
    public final String title;
    public final int icon;
    public final int color;
    public final boolean earned;

    public Badge(String badgeId, String title, int icon, int color, boolean earned) {
        this.badgeId = badgeId;
        this.title = title;
        this.icon = icon;
        this.color = color;
        this.earned = earned;
    }

    @Override
    public String toString() {
        return "HTBadge(id=" + badgeId + ", title=" + title + ", icon=" + icon + ", color=" + color + ", earned=" + earned + ")";
    }

    /**
     * Combines the five fields with the usual 31 multiplier, matching the fields equals compares,
     * so equal badges hash alike.
     */
    @Override
    public int hashCode() {
        int result = badgeId.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + Integer.hashCode(icon);
        result = 31 * result + Integer.hashCode(color);
        result = 31 * result + Boolean.hashCode(earned);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Badge)) return false;
        Badge o = (Badge) other;
        // Compares the id and title as text and the other three fields by value, so a badge's
        // earned flag changes its equality.
        return badgeId.equals(o.badgeId) &&
                AppUtils.equalsNullSafe(title, o.title) &&
                icon == o.icon &&
                color == o.color &&
                earned == o.earned;
    }
}
