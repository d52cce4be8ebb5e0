/*
 * Immutable lesson record holding an id, title, story, rule, question and options list. equals and
 * hashCode cover all six fields in the same order, so equal lessons hash alike. Options compare
 * through List.equals, so element order matters. Any null field makes equals or hashCode throw
 * NullPointerException, and toString labels the record HTLesson.
 */
package app.support;

import java.util.List;

public final class HtLesson {
    public final String id;
    public final String title;
    public final String story;
    public final HtLines rule;
    public final String question;
    public final List options;

    public HtLesson(String id, String title, String story, HtLines rule, String question, List options) {
        this.id = id;
        this.title = title;
        this.story = story;
        this.rule = rule;
        this.question = question;
        this.options = options;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HtLesson)) return false;
        HtLesson o = (HtLesson) other;
        return id.equals(o.id)
                && title.equals(o.title)
                && story.equals(o.story)
                && rule.equals(o.rule)
                && question.equals(o.question)
                && options.equals(o.options);
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + story.hashCode();
        result = 31 * result + rule.hashCode();
        result = 31 * result + question.hashCode();
        result = 31 * result + options.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "HTLesson(id=" + id + ", title=" + title + ", story=" + story +
                ", rule=" + rule + ", question=" + question + ", options=" + options + ")";
    }
}
