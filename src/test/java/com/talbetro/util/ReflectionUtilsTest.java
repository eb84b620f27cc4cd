/*
 * Tests resolving the concrete class that a subclass binds to a chosen type parameter of an
 * ancestor, following the chain of generic superclasses. The nested classes build that chain.
 * Bottom fixes Lower's U as Integer, Lower passes U on as Middle's T, and Middle fixes Top's A as
 * String while passing T on as Top's B.
 */
package com.talbetro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.junit.Test;

public class ReflectionUtilsTest {
    static class Top<A, B> {}
    static class Middle<T> extends Top<String, T> {}
    static class Lower<U> extends Middle<U> {}
    static class Bottom extends Lower<Integer> {}
    static class Nested extends Top<List<String>, Integer> {}
    @SuppressWarnings("rawtypes")
    static class Raw extends Top {}

    @Test
    public void resolvesArgumentsBoundSeveralLevelsDown() {
        assertEquals(String.class, ReflectionUtils.getGenericTypeParameterClass(Bottom.class, Top.class, 0));
        // Top's B is Middle's T, which is Lower's U, which Bottom binds to Integer, so resolution
        // follows the variable down through every level.
        assertEquals(Integer.class, ReflectionUtils.getGenericTypeParameterClass(Bottom.class, Top.class, 1));
        assertEquals(Integer.class, ReflectionUtils.getGenericTypeParameterClass(Bottom.class, Middle.class, 0));
    }

    @Test
    public void refusesWhatIsNotAPlainBoundClass() {
        // unresolved type variable, parameterized type, bad index, class outside the hierarchy
        assertThrows(IllegalArgumentException.class, () -> ReflectionUtils.getGenericTypeParameterClass(Lower.class, Top.class, 1));
        // Top's A in Nested is List<String>, a parameterized type rather than a class, so it is
        // refused.
        assertThrows(IllegalArgumentException.class, () -> ReflectionUtils.getGenericTypeParameterClass(Nested.class, Top.class, 0));
        // Top has two parameters, so only the indexes 0 and 1 are accepted.
        assertThrows(IllegalArgumentException.class, () -> ReflectionUtils.getGenericTypeParameterClass(Bottom.class, Top.class, -1));
        assertThrows(IllegalArgumentException.class, () -> ReflectionUtils.getGenericTypeParameterClass(Bottom.class, Top.class, 2));
        // String does not extend Top, so there is no binding to find.
        assertThrows(IllegalArgumentException.class, () -> ReflectionUtils.getGenericTypeParameterClass(String.class, Top.class, 0));
        // a raw superclass fails the cast to ParameterizedType
        assertThrows(ClassCastException.class, () -> ReflectionUtils.getGenericTypeParameterClass(Raw.class, Top.class, 0));
    }
}
