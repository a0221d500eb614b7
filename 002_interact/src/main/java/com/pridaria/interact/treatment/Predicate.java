/*
 * Holds one deployed expression with its id, name, description, folder and enable state. Only the
 * expression text and the enable state are read back, through the IPredicate getters; the other
 * fields are only set and only appear in toString.
 */
package com.pridaria.interact.treatment;

import com.pridaria.interact.treatment.optimization.IPredicate;

import java.io.Serializable;

/**
 * A rule's advanced-option expression as deployed, carried by a treatment.
 * The enable state ({@link com.pridaria.interact.runtime.types.EnableState} ordinal) tells whether
 * the expression filters the treatment or gives its score.
 */
public class Predicate implements IPredicate, Serializable {

	private static final long serialVersionUID = 1L;

	private long _predicateId;
	private String _name;
	private String _description;
	/**
	 * A boxed Long, so a treatment may carry no folder; toString then prints "null".
	 */
	private Long _folderId;
	private int _enableStateId;
	private String _predicate;

	@Override
	public String getPredicate() {
		return _predicate;
	}

	public void setPredicate(String predicate) {
		_predicate = predicate;
	}

	@Override
	public int getEnableStateId() {
		return _enableStateId;
	}

	public void setEnableStateId(int enableStateId) {
		_enableStateId = enableStateId;
	}

	public void setPredicateId(long predicateId) {
		_predicateId = predicateId;
	}

	public void setName(String name) {
		_name = name;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public void setFolderId(Long folderId) {
		_folderId = folderId;
	}

	@Override
	public String toString() {
		// The description is left out entirely when null, while a null name or expression still
		// prints as "null".
		return "Predicate[id=" + _predicateId + ", name=" + _name + ", folderId=" + _folderId
				+ ", enableState=" + _enableStateId + ", expression=" + _predicate
				+ (_description == null ? "" : ", description=" + _description) + "]";
	}
}
