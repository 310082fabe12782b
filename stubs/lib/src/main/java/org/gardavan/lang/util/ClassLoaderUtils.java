// Stand-in for the maker's lang library: the class loader to load by.
package org.gardavan.lang.util;

public abstract class ClassLoaderUtils {
    public static ClassLoader getDefaultClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ClassLoaderUtils.class.getClassLoader();
    }
}
