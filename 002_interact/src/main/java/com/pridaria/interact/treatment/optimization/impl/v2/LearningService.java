/*
 * Exposes the collaborators held by the NaiveBayesImpl superclass through public getters, and
 * passes on the learning attribute set from its attribute value manager.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.treatment.optimization.v2.ILearning;
import com.pridaria.interact.treatment.optimization.v2.ILearningAlgorithmManager;
import com.pridaria.interact.treatment.optimization.v2.ILearningDataManager;

import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Learning service bean. All the class dependencies of this class are injected by spring.
 */
@Component
public class LearningService extends NaiveBayesImpl implements ILearning {

	/**
	 * @return LearningCacheManager
	 */
	public LearningCacheManager getLearningCacheManager() {
		return this.learningCacheManager;
	}

	public LearningConfigurationManager getLearningConfigManager() {
		return this.learningConfigManager;
	}

	public ILearningDataManager getDataManager() {
		return this.dataManager;
	}

	public ILearningAlgorithmManager getAlgorithmManager() {
		return this.algorithmManager;
	}

	public Set<String> getAllLearningAttributes() {
		// It asks the manager on each call instead of keeping a copy, so callers get whatever set
		// the manager returns at that moment.
		return attributeValueManager.getAllLearningAttributes();
	}
}
