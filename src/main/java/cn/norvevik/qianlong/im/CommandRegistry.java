/*
 * Finds command classes at runtime by scanning the installed APK's dex entries and maps each
 * concrete BaseCommand subclass to its command code. load runs its scan at most once per instance,
 * because of the loaded flag, and collects every class name under the command package. loadClasses
 * then resolves each name, creates a throwaway instance to ask for its code, and stores the class
 * in a SparseArray keyed by that code. Callers should read getCommandClasses only after load,
 * since before it the map is empty. Nested classes appear as separate dex entries, so inner
 * commands such as the heartbeat ack are registered too.
 */
package cn.norvevik.qianlong.im;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import cn.norvevik.qianlong.im.command.BaseCommand;

import com.activeandroid.util.ReflectionUtils;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * 协议命令注册器
 */
public class CommandRegistry {
    private final static CommandRegistry INSTANCE = new CommandRegistry();

    boolean loaded;

    SparseArray<Class<? extends BaseCommand>> commandClasses = new SparseArray<Class<? extends BaseCommand>>();


    public static CommandRegistry getInstance() {
        return INSTANCE;
    }

    private CommandRegistry() {
    }

    /**
     * 加载应用的命令到当前应用上下文环境
     *
     * @param context 当前应用的上下文
     */
    public void load(Context context) {
        if (loaded) {
            return;
        }

        // Set before scanning, so a scan that fails with an IOException is not retried on later
        // calls.
        loaded = true;

        // sourceDir is the path of the installed package, which DexFile opens to list the class
        // names it contains.
        String packageCodePath = context.getApplicationInfo().sourceDir;
        List<String> paths = new ArrayList<String>(); // Names of the command classes found in the dex file.

        if (packageCodePath != null) {
            if (!new File(packageCodePath).isDirectory()) {
                final DexFile dexfile;

                try {
                    dexfile = new DexFile(packageCodePath);

                    Enumeration<String> entries = dexfile.entries(); // get all entries

                    while (entries.hasMoreElements()) {
                        String entry = entries.nextElement();
                        // The prefix match also picks up subpackages and nested classes
                        // ("...$AckCommand"); non-command classes there are filtered out later by
                        // the subclass check.
                        if (entry.startsWith("cn.norvevik.qianlong.im.command")) {
                            paths.add(entry);
                        }
                    }
                    dexfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        for (String name : paths) {
            // Class names contain no path separator, so the File's getName returns the name
            // unchanged for Class.forName.
            loadClasses(new File(name), context.getClassLoader()); // one by one
        }
    }

    public SparseArray<Class<? extends BaseCommand>> getCommandClasses() {
        return commandClasses;
    }

    private void loadClasses(File file, ClassLoader classLoader) {
        if (file.isDirectory()) {
            // Recurses into directories; plain entries fall through to the class-loading branch.
            for (File dirOrFile : file.listFiles()) {
                loadClasses(dirOrFile, classLoader);
            }
        } else {
            String name = file.getName();
             Log.i("Command",name);
            try {
                // Passing false defers static initialisation; it happens later only for classes
                // that are instantiated.
                Class<?> discoveredClass = Class.forName(name, false, classLoader);

                // This check still lets abstract bases such as ExecutableCommand through, so they
                // are excluded by the modifier test below.
                if (ReflectionUtils.isSubclassOf(discoveredClass, BaseCommand.class)) {
                    // Only concrete command classes can be instantiated
                    if (!Modifier.isAbstract(discoveredClass.getModifiers())) {

                        @SuppressWarnings("unchecked")
                        BaseCommand command = (BaseCommand) discoveredClass.newInstance();

                        // When two classes return the same code, the one enumerated later replaces
                        // the earlier entry.
                        commandClasses.put(command.getCommandCode(), (Class<? extends BaseCommand>) discoveredClass);
                    }
                }
            } catch (ClassNotFoundException e) {
                // Each failure is only logged; that class is skipped and the loop carries on with
                // the rest.
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
