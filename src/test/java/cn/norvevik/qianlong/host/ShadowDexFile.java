package cn.norvevik.qianlong.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import dalvik.system.DexFile;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * The host's part for the JVM: there is no dex file here, so a DexFile opened on the app's package
 * lists the app's class names from the class path, and CommandRegistry's own scan runs over them.
 */
@Implements(DexFile.class)
public class ShadowDexFile {
    private static final String ROOT = "cn/norvevik/qianlong";

    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    protected Enumeration<String> entries() throws Exception {
        List<String> names = new ArrayList<String>();
        Enumeration<URL> roots = ShadowDexFile.class.getClassLoader().getResources(ROOT);
        while (roots.hasMoreElements()) {
            URL url = roots.nextElement();
            if ("file".equals(url.getProtocol())) {
                collect(new File(url.toURI()), ROOT.replace('/', '.'), names);
            }
        }
        return Collections.enumeration(names);
    }

    private static void collect(File dir, String prefix, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                collect(file, prefix + "." + name, names);
            } else if (name.endsWith(".class")) {
                names.add(prefix + "." + name.substring(0, name.length() - ".class".length()));
            }
        }
    }
}
