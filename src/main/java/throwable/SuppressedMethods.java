/*
 * Looks up Throwable's public addSuppressed(Throwable) by reflection once, when the class loads,
 * and publishes it as addSuppressedMethod. The field holds null when no such method exists, so
 * callers must check it before invoking it.
 */
package throwable;

import checks.Preconditions;

import java.lang.reflect.Method;

public abstract class SuppressedMethods
{
    public static final Method addSuppressedMethod;

    static
    {
        Method[] methods = Throwable.class.getMethods();
        Preconditions.checkNotNull(methods);
        int length = methods.length;

        // Throwable.addSuppressed(Throwable), or null when not available
        Method method = null;
        for (int i = 0; i < length; i++) {
            Method candidate = methods[i];
            // The first method named addSuppressed whose sole parameter is Throwable is chosen,
            // and the loop ends.
            if (Preconditions.areEqual(candidate.getName(), "addSuppressed")) {
                Class[] parameterTypes = candidate.getParameterTypes();
                Preconditions.checkNotNullExpressionValue(parameterTypes, "getParameterTypes(...)");
                // parameterType stays null for any other parameter count, so such overloads never
                // match Throwable.class.
                Object parameterType = null;
                if (parameterTypes.length == 1)
                    parameterType = parameterTypes[0];
                if (Preconditions.areEqual(parameterType, Throwable.class)) {
                    method = candidate;
                    break;
                }
            }
        }
        addSuppressedMethod = method;

        // lookup of getSuppressed; the result is not kept
        int index = 0;
        while (index < length && !Preconditions.areEqual(methods[index].getName(), "getSuppressed"))
        {
            index = index + 1;
        }
    }
}
