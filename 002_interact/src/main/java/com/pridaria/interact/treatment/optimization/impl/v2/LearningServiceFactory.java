/*
 * Hands out ILearning instances shared across the process, each built on its first request using
 * double-checked locking on one shared lock object. The Naive Bayes instance is the
 * learningService bean from a new Spring context loaded from applicationContext-learning.xml; the
 * other two are constructed directly.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.treatment.optimization.impl.DefaultOptimizerImpl;
import com.pridaria.interact.treatment.optimization.v2.ILearning;

import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Singleton factory that lazily creates the learning implementations.
 */
public class LearningServiceFactory {

	/**
	 * Created when the class is initialized, so getInstance needs no locking.
	 */
	private static LearningServiceFactory factory = new LearningServiceFactory();
	
	private ILearning learningService;
	
	private ILearning randomImpl;
	
	private ILearning defaultNonLearningBehaviorImpl;
	
	private Object MUTEX = new Object();
	
	private LearningServiceFactory(){}
	
	public static LearningServiceFactory getInstance(){

		return factory;
	}
	
	public ILearning getNaiveBayesImpl(){
		if(learningService == null){//avoid always a synchronization block
			synchronized (MUTEX) {
				if(learningService == null){// synchronize
					// The context is created only on the first successful call; the context itself
					// is not kept, only the bean taken from it.
					AbstractApplicationContext context = new ClassPathXmlApplicationContext("applicationContext-learning.xml");
					learningService = (ILearning)context.getBean("learningService");
				}
			}
		}
		return learningService;
	}
	
	public ILearning getDefaultNonLearningBehaviorImpl(){
		if(defaultNonLearningBehaviorImpl == null){//avoid always a synchronization block
			synchronized (MUTEX) {
				if(defaultNonLearningBehaviorImpl == null){// synchronize
					defaultNonLearningBehaviorImpl = new DefaultOptimizerImpl();
				}
			}
		}
		return defaultNonLearningBehaviorImpl;
	}
	
	
	public ILearning getRandomImpl(){
		if(randomImpl == null){//avoid always a synchronization block
			synchronized (MUTEX) {
				if(randomImpl == null){// synchronize
					randomImpl = new RandomlySelectImpl();
				}
			}
		}
		return randomImpl;
	}
}
