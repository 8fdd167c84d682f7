// A small stand-in for the ActiveAndroid library, written from the app's callers.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Table;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;

/** The open database, its context, and the tables and scripts found in the app's package. */
public final class Cache {
    private static Context sContext;
    private static DatabaseHelper sDatabaseHelper;
    private static Set<Class<?>> sClasses;
    private static final Map<Class<?>, TableInfo> sTableInfos = new HashMap<Class<?>, TableInfo>();

    private Cache() {
    }

    static synchronized void initialize(Configuration configuration) {
        if (sDatabaseHelper != null) {
            return;
        }
        List<TableInfo> tables = new ArrayList<TableInfo>();
        List<Script> scripts = new ArrayList<Script>();
        try {
            // ActiveAndroid registers every non-abstract Model subclass, with or without @Table,
            // which it finds in the app's dex file. This scan only admits annotated models found
            // under the package directory of class-path folders and jars, and Script subclasses.
            for (Class<?> type : scan(configuration.getContext())) {
                if (Model.class.isAssignableFrom(type)) {
                    tables.add(getTableInfo(type.asSubclass(Model.class)));
                } else {
                    scripts.add((Script) type.newInstance());
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Collections.sort(scripts);
        sContext = configuration.getContext();
        sDatabaseHelper = new DatabaseHelper(configuration, tables, scripts);
    }

    static synchronized void dispose() {
        if (sDatabaseHelper != null) {
            sDatabaseHelper.close();
        }
        sDatabaseHelper = null;
        sContext = null;
    }

    /**
     * The concrete @Table models and Script subclasses among the classes under the app's package
     * directory on the class path (folders and jars), found once.
     */
    private static Set<Class<?>> scan(Context context) {
        if (sClasses != null) {
            return sClasses;
        }
        Set<Class<?>> found = new LinkedHashSet<Class<?>>();
        ClassLoader loader = Model.class.getClassLoader();
        String root = context.getPackageName().replace('.', '/');
        try {
            for (URL url : Collections.list(loader.getResources(root))) {
                List<String> names = new ArrayList<String>();
                if ("file".equals(url.getProtocol())) {
                    list(new File(url.toURI()), root, names);
                } else if ("jar".equals(url.getProtocol())) {
                    for (JarEntry entry : Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries())) {
                        names.add(entry.getName());
                    }
                }
                for (String name : names) {
                    if (!name.startsWith(root + "/") || !name.endsWith(".class") || name.contains("$")) {
                        continue;
                    }
                    try {
                        Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                        if (!Modifier.isAbstract(type.getModifiers()) && (Script.class.isAssignableFrom(type)
                                || Model.class.isAssignableFrom(type) && type.isAnnotationPresent(Table.class))) {
                            found.add(type);
                        }
                    } catch (LinkageError e) {
                        // a class that cannot be loaded here is no model
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return sClasses = found;
    }

    private static void list(File dir, String path, List<String> names) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = path + "/" + files[i].getName();
            if (files[i].isDirectory()) {
                list(files[i], name, names);
            } else {
                names.add(name);
            }
        }
    }

    public static Context getContext() {
        return sContext;
    }

    public static synchronized SQLiteDatabase openDatabase() {
        if (sDatabaseHelper == null) {
            throw new IllegalStateException("ActiveAndroid is not initialized");
        }
        return sDatabaseHelper.getWritableDatabase();
    }

    public static synchronized TableInfo getTableInfo(Class<? extends Model> type) {
        // This builds a TableInfo on first use for any Model type. ActiveAndroid returns only the
        // table infos registered at initialize, and null for any other type.
        TableInfo info = sTableInfos.get(type);
        if (info == null) {
            info = new TableInfo(type);
            sTableInfos.put(type, info);
        }
        return info;
    }
}
