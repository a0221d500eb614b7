/*
 * Serializable holder for a learning model's name, description, numeric id and set of attribute
 * names, built either from explicit values or from a deployment model whose attribute entries
 * contribute their names. Both constructors copy the names into the model's own HashSet, so
 * duplicates collapse. getAttributes returns that set itself, so changes made to it alter the
 * model.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.Campaign.interact.deployment.model.DepLearningModel;
import com.pridaria.Campaign.interact.deployment.model.DepLearningModelAttribute;
import com.pridaria.interact.treatment.optimization.v2.ILearningModel;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class LearningModel implements ILearningModel, Serializable {

    public static final long serialVersionUID = 1L;

    private Set<String> _attributes = new HashSet<String>();
    private String _name;
    private String _description;
    private long _learningModelID;

    /**
     * @param name
     * @param description
     * @param attributes
     * @param learningModelID
     */
    public LearningModel(String name, String description, Set<String> attributes, long learningModelID) {
        _name = name;
        _description = description;
        // A null attributes set throws NullPointerException here.
        _attributes.addAll(attributes);
        _learningModelID = learningModelID;
    }

    public LearningModel(DepLearningModel depLearningModel) {
        // Each deployment attribute contributes only its name; repeated names collapse into one
        // entry.
        for (DepLearningModelAttribute depAttr : depLearningModel.getLearningModelAttributes()) {
            this._attributes.add(depAttr.getName());
        }
        this._name = depLearningModel.getName();
        this._description = depLearningModel.getDescription();
        this._learningModelID = depLearningModel.getLearningModelID();
    }

    @Override
    public Set<String> getAttributes() {
        return _attributes;
    }

    @Override
    public String getDescription() {
        return _description;
    }

    @Override
    public long getLearningModelID() {
        return _learningModelID;
    }

    @Override
    public String getName() {
        return _name;
    }

}
