/*
 * Value object for a parsed DNS question: name, qtype and questionEnd. equals and hashCode use all
 * three fields, so the same name and type with a different questionEnd compare unequal. A null
 * qname makes both throw NullPointerException.
 */
package app.support;

public final class DnsQuestion {
    public final String qname;
    public final int qtype;
    public final int questionEnd;

    public DnsQuestion(String qname, int qtype, int questionEnd) {
        this.qname = qname;
        this.qtype = qtype;
        this.questionEnd = questionEnd;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DnsQuestion)) return false;
        DnsQuestion o = (DnsQuestion) other;
        return qname.equals(o.qname)
                && qtype == o.qtype
                && questionEnd == o.questionEnd;
    }

    @Override
    public int hashCode() {
        int result = qname.hashCode();
        result = 31 * result + Integer.hashCode(qtype);
        result = 31 * result + Integer.hashCode(questionEnd);
        return result;
    }

    @Override
    public String toString() {
        return "DnsQuestion(qname=" + qname + ", qtype=" + qtype + ", questionEnd=" + questionEnd + ")";
    }
}
