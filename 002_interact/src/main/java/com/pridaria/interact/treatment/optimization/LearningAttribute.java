/*
 * Holds a learning attribute's name, which can be set after construction, and bases equality and
 * hash code on that name alone.
 */
package com.pridaria.interact.treatment.optimization;

/**
 * A learning attribute configured by name. Two attributes are equal when their names are.
 */
public class LearningAttribute implements ILearningAttribute {

	private String _name;

	@Override
	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof LearningAttribute))
			return false;
		String other = ((LearningAttribute) o)._name;
		// Two attributes whose names are both unset are equal, which matches hashCode returning 0
		// for a null name.
		return _name == null ? other == null : _name.equals(other);
	}

	@Override
	public int hashCode() {
		return _name == null ? 0 : _name.hashCode();
	}

	@Override
	public String toString() {
		return "LearningAttribute[" + _name + "]";
	}
}
