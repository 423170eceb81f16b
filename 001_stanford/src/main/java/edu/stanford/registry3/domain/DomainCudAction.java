package edu.stanford.registry3.domain;

/**
 * Interface for update, copy and delete by DTO instances
 */
public interface DomainCudAction {
	/**
	 * update for a matched pair, copyTo for unmatched inputs, delete for leftovers.
	 */
	void update(final BaseDomain dest, final BaseDomain source);
	void copyTo(final Object parent, final BaseDomain source);
	void delete(BaseDomain domainToDelete);
}
