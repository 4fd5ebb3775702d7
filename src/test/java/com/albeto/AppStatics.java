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
 * services of the last test (those the host built and those a static field holds) and runs what they
 * post on the way out, then puts every non-final static field of the app's classes (main and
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
        final ClassLoader loader = app.getClass().getClassLoader();
        final File root = new File(loader.getResource("com/albeto/AppController.class").toURI()).getParentFile().getParentFile().getParentFile();
        List<String> names = new ArrayList<>();
        list(root, "", names);
        List<Field> fields = new ArrayList<>();
        for (String name : names) {
            try {
                for (Field field : Class.forName(name, false, loader).getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.isSynthetic() && !field.getName().startsWith("__robo")) {
                        field.setAccessible(true);
                        fields.add(field);
                        if (Service.class.isAssignableFrom(field.getType()) && field.get(null) != null && !services.contains(field.get(null))) {
                            services.add((Service) field.get(null));   // a bound service the host did not build
                        }
                    }
                }
            } catch (Throwable ignored) {
                // a class that does not load here is not in use
            }
        }
        // the last process ends: its services close their connections; what they post runs now, on the old state
        for (Service service : services) {
            try {
                service.onDestroy();
            } catch (Throwable ignored) {
                // the last test's service, on the last test's application: nothing to keep
            }
        }
        if (!services.isEmpty()) {
            Thread.sleep(300);
            try {
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            } catch (Throwable ignored) {
                // a callback of the old process that fails on its way out
            }
        }
        services.clear();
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
        for (Field field : fields) {
            Object initial;
            try {
                Field fresh = Class.forName(field.getDeclaringClass().getName(), true, scratch).getDeclaredField(field.getName());
                fresh.setAccessible(true);
                initial = fresh.get(null);
            } catch (Throwable e) {
                continue;
            }
            if (initial == null || initial instanceof String || initial instanceof Number
                    || initial instanceof Boolean || initial instanceof Character) {
                field.set(null, initial);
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
