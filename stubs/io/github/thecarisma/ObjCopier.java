// Stand-in for ObjCopier (io.github.thecarisma), which no registry here serves: copies fields between objects.
package io.github.thecarisma;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ObjCopier {

    public static void copyFields(Object target, Object... sources) throws FatalObjCopierException
    {
        for (Object source : sources) {
            for (Class<?> type = source.getClass(); type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    try {
                        field.setAccessible(true);
                        Object value = field.get(source);
                        if (value != null) {
                            field.set(target, value);
                        }
                    } catch (IllegalAccessException | IllegalArgumentException e) {
                        throw new FatalObjCopierException(e);
                    }
                }
            }
        }
    }
}
