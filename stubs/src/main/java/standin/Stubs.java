/*
 * Stand-in helper for IntelliJ IDEA 7 (not served by any registry): makes an object of one of the
 * IDE's interfaces or abstract classes from a plain object that holds only the members the plugin
 * calls. Every other abstract member throws UnsupportedOperationException naming it. It is a
 * byte-buddy subclass for interfaces too: a java.lang.reflect.Proxy initialises every class that
 * the interface's methods name, and some of those need classes that only the IDE holds.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

final class Stubs {

    private static final Map<List<Class<?>>, Class<?>> SUBCLASSES = new HashMap<>();

    @SuppressWarnings("unchecked")
    static <T> T of(Class<T> type, Object impl) {
        final Handler handler = new Handler(type, impl);
        try {
            final Object stub = subclass(type, impl.getClass()).getDeclaredConstructor().newInstance();
            stub.getClass().getField("handler").set(stub, handler);
            return (T) stub;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The plain object behind a stand-in made by {@link #of}.
     */
    @SuppressWarnings("unchecked")
    static <T> T impl(Object stub) {
        try {
            return (T) ((Handler) stub.getClass().getField("handler").get(stub)).impl;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized Class<?> subclass(Class<?> type, Class<?> implClass) {
        return SUBCLASSES.computeIfAbsent(List.of(type, implClass), key -> new ByteBuddy()
                .subclass(type)
                .defineField("handler", InvocationHandler.class, Visibility.PUBLIC)
                .method(ElementMatchers.<MethodDescription>isAbstract().or(m -> !m.isFinal() && find(implClass, m.getName(),
                        m.getParameters().asTypeList().asErasures().stream().map(TypeDescription::getName).toArray()) != null))
                .intercept(InvocationHandlerAdapter.toField("handler"))
                .make()
                .load(Stubs.class.getClassLoader())
                .getLoaded());
    }

    private static Method find(Class<?> implClass, String name, Object[] parameterNames) {
        for (Method method : implClass.getMethods()) {
            if (method.getName().equals(name) && method.getDeclaringClass() != Object.class
                    && Arrays.equals(parameterNames, Arrays.stream(method.getParameterTypes()).map(Class::getName).toArray())) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    private static final class Handler implements InvocationHandler {
        private final Class<?> type;
        private final Object impl;

        Handler(Class<?> type, Object impl) {
            this.type = type;
            this.impl = impl;
        }

        @Override
        public Object invoke(Object stub, Method method, Object[] args) throws Throwable {
            final Method target = find(impl.getClass(), method.getName(),
                    Arrays.stream(method.getParameterTypes()).map(Class::getName).toArray());
            if (target == null) {
                throw new UnsupportedOperationException(type.getName() + "." + method.getName()
                        + Arrays.toString(method.getParameterTypes()) + " is not in the stand-in IDE");
            }
            try {
                return target.invoke(impl, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    private Stubs() {
    }
}
