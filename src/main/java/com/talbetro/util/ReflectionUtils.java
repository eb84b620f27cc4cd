/*
 * Finds which concrete class a subclass binds to a given type parameter of a generic ancestor
 * class. getGenericTypeParameterClass walks up the superclass chain from the starting class. At
 * each step, extractTypeArguments adds entries to one shared map from the superclass's type
 * variables to their actual arguments. It substitutes through entries added earlier, so a variable
 * passed down several levels resolves to the concrete type. When the direct subclass of the target
 * is reached, the requested argument is looked up in that map.
 */
package com.talbetro.util;

import androidx.annotation.NonNull;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

public class ReflectionUtils {
    // Records, for the superclass of the given class, which actual type each of its type variables was bound to.
    private static void extractTypeArguments(Map<Type, Type> typeMap, Class<?> clazz) {
        Type genericSuperclass = clazz.getGenericSuperclass();
        if (genericSuperclass instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType)genericSuperclass;
            TypeVariable<?>[] typeParameters = ((Class<?>)parameterizedType.getRawType()).getTypeParameters();
            Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();

            for(int i = 0; i < typeParameters.length; ++i) {
                TypeVariable<?> variable = typeParameters[i];
                Type actualType = actualTypeArguments[i];
                // An argument that is itself a type variable bound lower in the chain is replaced
                // by what that lower class bound it to.
                if (typeMap.containsKey(actualType)) {
                    actualType = typeMap.get(actualType);
                }

                typeMap.put(variable, actualType);
            }

        }
    }

    public static Class<?> getGenericTypeParameterClass(@NonNull Class<?> clazz, @NonNull Class<?> genericSuperclass, int parameterIndex) {
        if (parameterIndex < 0) {
            throw new IllegalArgumentException(String.format("The parameterIndex value (%d) cannot be < 0", parameterIndex));
        } else {
            Map<Type, Type> typeMap = new HashMap<>();

            Class<?> current;
            // Stops at the class whose direct superclass is the target; if clazz extends it
            // directly, the body never runs. Example: C extends B<String>, B<T> extends A<T>: from
            // C, B's T maps to String, and then B's A<T> argument resolves to String.
            for(current = clazz; current.getSuperclass() != genericSuperclass; ) {
                extractTypeArguments(typeMap, current);
                current = current.getSuperclass();
                if (current == null) {
                    throw new IllegalArgumentException(String.format("Could not find class %s in the hierarchy of clas %s", genericSuperclass.getName(), clazz.getName()));
                }
            }

            // If the target is extended without type arguments, this cast fails with
            // ClassCastException.
            Type[] actualTypeArguments = ((ParameterizedType)current.getGenericSuperclass()).getActualTypeArguments();
            if (parameterIndex >= actualTypeArguments.length) {
                throw new IllegalArgumentException(String.format("The parameterIndex value (%d) cannot be >= %d", parameterIndex, actualTypeArguments.length));
            } else {
                Type type = actualTypeArguments[parameterIndex];
                if (typeMap.containsKey(type)) {
                    type = typeMap.get(type);
                }

                // Anything still unresolved, such as a type variable, parameterized type or
                // wildcard, ends in IllegalArgumentException.
                if (type instanceof Class) {
                    return (Class<?>)type;
                } else {
                    throw new IllegalArgumentException(String.format("Instance of %s is not an instance of Class.", type));
                }
            }
        }
    }
}
