/*
 * Default DomainCudAction that forwards each call to the domain object itself: update to
 * dest.updateFrom, copyTo to source.copyTo, and delete to delete.
 */
package edu.stanford.registry3.domain;

public class BaseDomainCudAction implements DomainCudAction {

	public BaseDomainCudAction() {
		super();
	}

	public void update(final BaseDomain dest, final BaseDomain source) {
		dest.updateFrom(source);
	}
	public void copyTo(final Object parent, final BaseDomain source) {
		source.copyTo(parent);
	}
	public void delete(BaseDomain domainToDelete) {
		domainToDelete.delete();
	}

}
