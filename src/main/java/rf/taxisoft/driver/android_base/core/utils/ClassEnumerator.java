/*
 * Finds classes by scanning the class names in the app's own package code with DexFile.
 * getClassNamespace gives the part of a class name before its last dot, which fits the namespace
 * argument of getClassesInNamespaceWithInterface. That method loads each class whose name matches
 * and keeps only those assignable to the given interface.
 */
package rf.taxisoft.driver.android_base.core.utils;

import android.content.Context;

import dalvik.system.DexFile;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import rf.taxisoft.driver.android_base.core.Logger.Logger;

public class ClassEnumerator {
    private static final Logger logger = Logger.getForCurrentClass();

    static public String getClassNamespace(Class clazz) {
        String canonicalName = clazz.getCanonicalName();
        // Cuts at the last dot: com.a.B gives com.a, and for a nested class the prefix ends with
        // the outer class name.
        return canonicalName.substring(0, canonicalName.lastIndexOf('.'));
    }

    static public <TInterface> List<Class<? extends TInterface>> getClassesInNamespaceWithInterface(Context context, String nameSpace, Class<TInterface> iface) {
        List<Class<? extends TInterface>> classes = new ArrayList<>();
        DexFile dexFile = null;
        try {
            dexFile = new DexFile(context.getPackageCodePath());
            Enumeration apkClassNames = dexFile.entries();
            // The namespace is not escaped, so its dots match any character. matches() must cover
            // the whole name, so only one dot-free segment may follow: namespace a.b accepts
            // a.b.Foo but not a.b.c.Foo.
            Pattern p = Pattern.compile(String.format("%s.([^\\.]+)$", nameSpace));
            logger.debug("Pattern:%s", p.pattern());
            while (apkClassNames.hasMoreElements()) {
                String className = (String) apkClassNames.nextElement();
                logger.warning("File:%s", className);
                if (p.matcher(className).matches()) {
                    Class<?> clazz = Class.forName(className);

                    if(!iface.isAssignableFrom(clazz)){
                        continue;
                    }

                    try {
                        classes.add((Class<TInterface>) clazz);
                    } catch (Exception ex) {
                        logger.error(ex, "Cast class error");
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, including a class that cannot be loaded, discards the partial list and
            // returns null rather than an empty list.
            logger.error(ex, "getClassesInNamespaceWithInterface error");
            return null;
        } finally {
            // Closed on every path once it has been opened, whether the scan succeeded or threw.
            if (dexFile != null) {
                try {
                    dexFile.close();
                } catch (Exception ex) {
                    logger.error(ex, "DexFile close error");
                }
            }
        }
        return classes;
    }
}
