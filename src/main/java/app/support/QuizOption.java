/*
 * Immutable answer choice made of a label, a correctness flag and feedback. equals and hashCode
 * use all three fields in the same order, so equal options hash alike. A null label or feedback
 * makes both throw.
 */
package app.support;

public final class QuizOption {
    public final String label;
    public final boolean correct;
    public final HtLines feedback;

    public QuizOption(String label, boolean correct, HtLines feedback) {
        this.label = label;
        this.correct = correct;
        this.feedback = feedback;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof QuizOption)) return false;
        QuizOption o = (QuizOption) other;
        return label.equals(o.label)
                && correct == o.correct
                && feedback.equals(o.feedback);
    }

    @Override
    public int hashCode() {
        int result = label.hashCode();
        result = 31 * result + Boolean.hashCode(correct);
        result = 31 * result + feedback.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Option(label=" + label + ", isCorrect=" + correct + ", feedback=" + feedback + ")";
    }
}
