package com.albeto;

import android.app.Application;
import android.app.Service;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes each new AppHost a fresh process. Robolectric gives every test a new Application but keeps
 * the app's classes, so their static fields (singletons holding the last test's context and
 * database, the stored server addresses, "service running" flags) would carry over. This ends the
 * services the last host created, puts every non-final static field of the app's classes (main and
 * stubs) back to its initial value (read from a copy of the class loaded afresh; fields whose initial
 * value is an object keep theirs), then runs the Application's onCreate again on the clean state.
 */
final class AppStatics {
    private static final List<Service> services = new ArrayList<>();

    private AppStatics() {
    }

    static synchronized void started(Service service) {
        services.add(service);
    }

    static synchronized void freshProcess(Application app) throws Exception {
        for (Service service : services) {
            try {
                service.onDestroy();
            } catch (Throwable ignored) {
                // the last test's service, on the last test's application: nothing to keep
            }
        }
        services.clear();
        final ClassLoader loader = app.getClass().getClassLoader();
        final File root = new File(loader.getResource("com/albeto/AppController.class").toURI()).getParentFile().getParentFile().getParentFile();
        ClassLoader scratch = new ClassLoader(loader) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> type = findLoadedClass(name);
                    File file = new File(root, name.replace('.', '/') + ".class");
                    if (type == null && file.isFile()) {
                        try {
                            byte[] code = Files.readAllBytes(file.toPath());
                            type = defineClass(name, code, 0, code.length);
                        } catch (java.io.IOException e) {
                            throw new ClassNotFoundException(name, e);
                        }
                    }
                    return type != null ? type : super.loadClass(name, resolve);
                }
            }
        };
        List<String> names = new ArrayList<>();
        list(root, "", names);
        for (String name : names) {
            Class<?> live;
            try {
                live = Class.forName(name, false, loader);
            } catch (Throwable e) {
                continue;
            }
            for (Field field : live.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || field.isSynthetic() || field.getName().startsWith("__robo")) {
                    continue;
                }
                Object initial;
                try {
                    Field fresh = Class.forName(name, true, scratch).getDeclaredField(field.getName());
                    fresh.setAccessible(true);
                    initial = fresh.get(null);
                } catch (Throwable e) {
                    continue;
                }
                if (initial == null || initial instanceof String || initial instanceof Number
                        || initial instanceof Boolean || initial instanceof Character) {
                    field.setAccessible(true);
                    field.set(null, initial);
                }
            }
        }
        app.onCreate();
    }

    private static void list(File dir, String pkg, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                list(file, pkg + name + ".", names);
            } else if (name.endsWith(".class") && !(pkg + name).startsWith("android.")) {
                names.add(pkg + name.substring(0, name.length() - 6));
            }
        }
    }
}
