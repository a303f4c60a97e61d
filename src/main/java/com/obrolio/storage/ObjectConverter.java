/*
 * Converts loosely typed values, such as parsed maps, into typed objects through the application's
 * shared mapper; lists are converted item by item.
 */
package com.obrolio.storage;

import com.obrolio.ObrolioLauncherApplication;

import java.util.ArrayList;
import java.util.List;

public class ObjectConverter {
    /**
     * Any conversion failure is printed and rethrown as a RuntimeException with no message and no
     * cause.
     */
    public static <T> Object convertValue(Object sourceObject, Class<T> aClass) {
        try {
            return ObrolioLauncherApplication.mapper.convertValue(sourceObject, aClass);
        } catch (Exception e) {
            e.printStackTrace();
            //TODO show dialog if convertValue fails
            throw new RuntimeException();
        }
    }

    /**
     * Returns null, not an empty list, when sourceList is not a List or has no items; an empty
     * list therefore gives null.
     */
    public static <T> List<T> convertList(Object sourceList, Class<T> aClass) {
        List<T> resultList = null;
        if (sourceList instanceof List) {
            for (Object sourceListItem : (List) sourceList) {
                if (resultList == null) {
                    resultList = new ArrayList<>();
                }
                resultList.add((T) convertValue(sourceListItem, aClass));
            }
        }
        return resultList;
    }
}
