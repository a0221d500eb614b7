/*
 * Builds EHCache loader and writer adapters from a configured loader/writer bean. The constructor
 * loads the implementing class by reflection and wraps it in a loader adapter only if it reports
 * doLoading, and in a writer adapter only if it reports doWriting. A caller then fetches each
 * adapter through its getter, which returns null for any side that was not built.
 */
package com.pridaria.interact.cache.ehcache.loaderwriter;

import com.pridaria.interact.cache.loaderwriter.IInteractCacheLoaderWriter;
import com.pridaria.interact.configuration.bean.CacheLoaderWriterBean;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.ReflectionUtils;

/**
 * Manager to handle Loaders/Writers for different caches
 */
public class CacheLoaderWriterManager {
    private static final InteractLogger _logger = InteractLogger
            .getLogger(CacheLoaderWriterManager.class);

    private InteractCacheLoaderAdapter loader;
    private InteractCacheWriterAdapter writer;

    public CacheLoaderWriterManager(CacheLoaderWriterBean loaderWriterBean) throws CalloutException {

        // A null bean, or a null result from reflection, leaves both adapters null instead of
        // failing, so callers must null-check both getters.
        if (loaderWriterBean != null) {
            IInteractCacheLoaderWriter loaderWriter = getImplementer(loaderWriterBean);

            if (loaderWriter != null) {
                if (loaderWriter.doLoading()) {
                    loader = new InteractCacheLoaderAdapter(loaderWriter);
                }

                // This check is separate from the one above, so one implementer can back both a
                // loader and a writer that share its state.
                if (loaderWriter.doWriting()) {
                    writer = new InteractCacheWriterAdapter(loaderWriter);
                }
            }
        }
    }

    // Returns the loader/writer implementer instance of the configured cache
    private IInteractCacheLoaderWriter getImplementer(CacheLoaderWriterBean implementer)
            throws CalloutException {
        // The guard means the class path text is only built when debug is on; a null class path is
        // left out of the message.
        if (_logger.isDebugEnabled()) {
           _logger.debug("Instanciating loader/writer implemented by " + implementer.getClassName()
                           + (implementer.getClassPath() == null ? "" : " from <" + implementer.getClassPath() + ">"));
        }
        // A CalloutException from loading the class propagates through getImplementer to the
        // constructor's caller, and no adapters are created.
        IInteractCacheLoaderWriter loaderWriter = ReflectionUtils
                .loadClass(implementer.getClassName(),
                        implementer.getClassPath(),
                        IInteractCacheLoaderWriter.class,
                        implementer.getParameters());

        return loaderWriter;
    }

    public InteractCacheLoaderAdapter getLoader() {
        return loader;
    }

    public InteractCacheWriterAdapter getWriter() {
        return writer;
    }

}
