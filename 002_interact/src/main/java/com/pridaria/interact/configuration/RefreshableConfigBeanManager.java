package com.pridaria.interact.configuration;

import com.pridaria.interact.configuration.bean.IRefreshableConfigBean;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class that helps managing {@link IRefreshableConfigBean} in the system.
 */
public class RefreshableConfigBeanManager {

	// map used to keep all the refreshable config beans registered
	private ConcurrentHashMap<Class<?>, IRefreshableConfigBean> _beansMap;

	/**
	 * Constructor.
	 */
	public RefreshableConfigBeanManager() {
		super();
		// The map is keyed by class, so at most one bean per concrete class is kept, and it can be
		// iterated while beans are added or removed.
		_beansMap = new ConcurrentHashMap<Class<?>, IRefreshableConfigBean>();
	}

    /**
     * Add a refreshable config bean to the system.
     *
     * @param bean
     */
    public void addConfigBean(IRefreshableConfigBean bean) {
        // A second bean of the same class replaces the first one.
        _beansMap.put(bean.getClass(), bean);
    }

    /**
     * Remove a refreshable config bean from the system.
     *
     * @param bean
     */
    public void removeConfigBean(IRefreshableConfigBean bean) {
        // The two-argument remove deletes the entry only if it still maps to this exact instance,
        // so removing a bean that was replaced leaves its replacement in place.
        _beansMap.remove(bean.getClass(), bean);
    }

    public IRefreshableConfigBean getConfigBean(Class<?> beanclass) {
        // Returns null when no bean of that exact class is registered; subclasses are not matched.
        return _beansMap.get(beanclass);
    }

    public Iterator<IRefreshableConfigBean> getAllConfigBeans() {
        // The iterator is weakly consistent: it does not throw on concurrent changes but may or
        // may not show them.
        return _beansMap.values().iterator();
    }

    /**
     * Initialize all the config beans.
     *
     */
    public void initializeAll() {
        // The order of calls follows the map and is not the order of registration.
        Iterator<IRefreshableConfigBean> it = getAllConfigBeans();
        while (it.hasNext()) {
            IRefreshableConfigBean bean = it.next();

            bean.initialize();
        }
    }

    /**
     * Ask all the beans to refresh their data.
     *
     */
    public void refreshAll() {
        Iterator<IRefreshableConfigBean> it = getAllConfigBeans();
        while (it.hasNext()) {
            IRefreshableConfigBean bean = it.next();

            // Every registered bean is asked to refresh with the flag set to true.
            bean.refresh(true);
        }
    }
}
