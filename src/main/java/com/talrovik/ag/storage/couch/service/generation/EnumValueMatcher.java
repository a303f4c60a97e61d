/*
 * Plugs into the Simple XML serializer so that enums are read and written through their own
 * fromValue(String) and value() methods instead of their constant names. match returns a transform
 * only for enum types that declare both methods publicly, with fromValue returning the enum type
 * and value returning String. For any other class it returns null, which leaves the serializer's
 * default handling in place.
 */
package com.talrovik.ag.storage.couch.service.generation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

public class EnumValueMatcher implements Matcher {

    @Override
    public Transform match(Class type) {
        Transform transform = null;
        if (type.isEnum()) {
            try {
                Method fromValue = type.getMethod("fromValue", String.class);
                if (!type.equals(fromValue.getReturnType())) {
                    return null;
                }
                Class<String> valueclass = String.class;
                Method value = type.getMethod("value");
                if (valueclass.equals(value.getReturnType())) {
                    transform = new EnumTransform(type, fromValue, value);
                }
            } catch (NoSuchMethodException ne) {
            }
        }
        return transform;
    }

    static class EnumTransform implements Transform {

        private Class enumType;
        private Method fromValueMethod;
        private Method valueMethod;

        @Override
        public Object read(String s) throws IllegalAccessException, InvocationTargetException {
            return parse(s);
        }

        @Override
        public String write(Object o) throws IllegalAccessException, InvocationTargetException {
            return format((Enum) o);
        }

        public EnumTransform(Class enumType, Method fromValueMethod, Method valueMethod) {
            this.enumType = enumType;
            this.fromValueMethod = fromValueMethod;
            this.valueMethod = valueMethod;
        }

        public Enum parse(String e) throws IllegalAccessException, InvocationTargetException {
            // fromValue is static, so the enumType argument passed to invoke is ignored as the
            // target.
            return (Enum) fromValueMethod.invoke(enumType, e);
        }

        public String format(Enum e) throws IllegalAccessException, InvocationTargetException {
            // Calls value() on the constant itself; the cast to String holds because match checked
            // that this is the declared return type.
            return (String) valueMethod.invoke(e);
        }
    }
}
