/*
 * Supplies the key that BaseDomain uses for equality, hashing and matching.
 */
package edu.stanford.registry3.domain;

public interface Identifiable {
	Object getKey();
}
