/*
 * Lists the names of the direct child categories under a configuration path, read through the
 * configuration manager that ConfigurationUtils supplies. getCategories fetches the element
 * hierarchy at that path and collects child names only when the element is a category; every
 * failure is logged rather than thrown.
 */
package com.pridaria.interact.patternetl.util;

import com.unica.manager.configuration.IConfigurationManager;
import com.unica.manager.configuration.datamodel.Category;
import com.unica.manager.configuration.datamodel.ConfigurationElement;
import com.unica.manager.configuration.datamodel.ICategory;
import com.pridaria.interact.configuration.ConfigurationUtils;
import com.pridaria.interact.logging.InteractLogger;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CategoryConfigurationUtils {
    private static final InteractLogger logger = InteractLogger.getLogger(CategoryConfigurationUtils.class);

    /**
     * Get the Configuration Manager
     *
     * @return
     */
    public static IConfigurationManager getConfigManager() {
        return ConfigurationUtils.getConfigManager();
    }

    /**
     * Reads children categories for given element path.
     * @param elementPath
     * @return list of Category Names
     */
    public static List<String> getCategories(String elementPath, boolean refreshNow) {
        if (logger.isDebugEnabled())
            logger.debug("Reading Configuration property from Platform:" + elementPath);

        // Created before the try block so the caller never receives null: a missing path, a
        // non-category element or an error all yield an empty or partial list.
        List<String> categories = new LinkedList<String>();
        try {
            ConfigurationElement element = getConfigManager().getElementHierarchyByPath(elementPath);
            if (element != null) {
                // A path that resolves to a property rather than a category falls through here and
                // returns an empty list.
                if ((element instanceof ICategory)) {
                    ICategory cat = (ICategory) element;

                    Collection<Category> cats = cat.getChildCategories();
                    ConfigurationElement catElement;
                    // The loop's update clause appends each child's name after next() assigns it,
                    // so names keep the collection's order.
                    for (Iterator<Category> it = cats.iterator(); it.hasNext(); categories.add(catElement.getName())) {
                        catElement = it.next();
                    }
                }
            }
        } catch (Exception ex) {
            // Swallowed deliberately; any names already added are still returned.
            logger.error("Error reading Categories " + elementPath, ex);
        }
        if (logger.isDebugEnabled())
            logger.debug("Read Categories Platform:" + elementPath + " =>" + categories.toString());

        return categories;
    }

}
