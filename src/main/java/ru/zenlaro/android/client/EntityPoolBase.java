/*
 * Lazily creates entities per key and keeps them in an EntityCache supplied by the caller. Each
 * entity is built by reflection through an entity-class constructor that takes the key class.
 * getByKey rejects a null key and returns the cached value when one is present. Otherwise it
 * constructs and stores a new entity, then reads it back from the cache.
 */
package ru.zenlaro.android.client;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import ru.zenlaro.android.client.parameters.Parameters;

public abstract class EntityPoolBase<TE, TKEY extends Parameters> {

    private Class<TE> mEntityClass;
    private Class<TKEY> mKeyClass;
    private EntityCache<TKEY, TE> mEntities;

    public EntityPoolBase(Class<TE> entityClass, Class<TKEY> keyClass, EntityCache<TKEY, TE> entities) {
        mEntityClass = entityClass;
        mKeyClass = keyClass;
        mEntities = entities;
    }

    public TE getByKey(TKEY key) {
        if (key == null) {
            throw new IllegalArgumentException("Id shouldn't be null");
        }
        // A null cached value counts as missing, so a creation that returned null is attempted
        // again on every later call.
        if (mEntities.get(key) != null) {
            return mEntities.get(key);
        } else {
            mEntities.put(key, createEntity(key));
            return mEntities.get(key);
        }
    }

    private TE createEntity(TKEY key) {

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
