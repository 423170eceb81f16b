/*
 * Operations a domain object offers for reconciliation; BaseDomainCudAction calls updateFrom,
 * copyTo and delete on it.
 */
package edu.stanford.registry3.domain;

public interface Updatable {
    void delete();

    void copyTo(Object parent);
    void updateFrom(BaseDomain dto);
}
