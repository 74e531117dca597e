package cn.synoza.test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Runs sample methods that main does not call: SampleCall Class.factory Class.method... builds
 * the client with the sample's own factory and hands it to each method in turn; what a method
 * throws is printed ("threw: ...") and the next one runs.
 */
public class SampleCall {
    public static void main(String[] args) throws Exception {
        Object client = method(args[0]).invoke(null);
        for (int i = 1; i < args.length; i++) {
            Method method = method(args[i]);
            System.out.println("== " + args[i]);
            try {
                method.invoke(Modifier.isStatic(method.getModifiers()) ? null
                        : method.getDeclaringClass().getDeclaredConstructor().newInstance(), client);
            } catch (InvocationTargetException e) {
                System.out.println("threw: " + e.getCause());
            }
        }
        System.exit(0);
    }

    private static Method method(String name) throws Exception {
        int dot = name.lastIndexOf('.');
        for (Method method : Class.forName(name.substring(0, dot)).getDeclaredMethods()) {
            if (method.getName().equals(name.substring(dot + 1))) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
