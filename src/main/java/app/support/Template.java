/*
 * Immutable record of a label, a message and a ritual idea, compared and hashed by all three
 * strings in that order.
 */
package app.support;

public final class Template {
    public final String label;
    public final String message;
    public final String ritualIdea;

    public Template(String label, String message, String ritualIdea) { this.label = label; this.message = message; this.ritualIdea = ritualIdea; }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Template) {
                Template template = (Template) obj;
                if (this.label.equals(template.label) && this.message.equals(template.message) && this.ritualIdea.equals(template.ritualIdea)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses the same multiply-by-31 chain as the other value classes; a null field makes equals
        // and hashCode throw NullPointerException, so all three fields must be set.
        int result = this.label.hashCode() * 31;
        result = (this.message.hashCode() + result) * 31;
        return this.ritualIdea.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Template(label=" + this.label + ", message=" + this.message + ", ritualIdea=" + this.ritualIdea + ')';
    }
}
