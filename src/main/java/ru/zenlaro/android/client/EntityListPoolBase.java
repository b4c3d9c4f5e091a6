/*
 * Lazily creates and caches one entity-list object per key. Each object is built by reflection
 * through an entity-class constructor that takes exactly the key class. getByKey looks the key up
 * in a HashMap, so keys match through the key type's equals and hashCode. On a miss it constructs,
 * stores and returns the new instance.
 */
package ru.zenlaro.android.client;

import android.annotation.SuppressLint;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import ru.zenlaro.android.client.parameters.Parameters;

public abstract class EntityListPoolBase<TE, TKEY extends Parameters> {

    private Class<TE> mEntityClass;
    private Class<TKEY> mKeyClass;
    @SuppressLint("UseSparseArrays")
    private HashMap<TKEY, TE> mEntityLists;

    public EntityListPoolBase(Class<TE> entityClass, Class<TKEY> keyClass) {
        mEntityLists = new HashMap<TKEY, TE>();
        mEntityClass = entityClass;
        mKeyClass = keyClass;
    }

    public TE getByKey(TKEY key) {
        if (mEntityLists.containsKey(key)) {
            return mEntityLists.get(key);
        } else {
            mEntityLists.put(key, createEntityList(key));
            return mEntityLists.get(key);
        }
    }

    /**
     * Any reflection failure is discarded and null is returned. Because getByKey checks
     * containsKey, that stored null keeps being returned without another attempt.
     */
    private TE createEntityList(TKEY key) {
        try {
            Constructor<TE> ctor = mEntityClass.getDeclaredConstructor(mKeyClass);
            ctor.setAccessible(true);
            return ctor.newInstance(key);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException e) {
        }
        return null;
    }

}
