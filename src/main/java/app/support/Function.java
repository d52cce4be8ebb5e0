/*
 * A two-argument function, used for the DNS upstream queries.
 */
package app.support;

public interface Function {
    Object queryDns(Object first, Object second);
}
