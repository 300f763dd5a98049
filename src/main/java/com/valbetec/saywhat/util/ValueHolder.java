package com.valbetec.saywhat.util;

/**
 * Holds one value that anonymous classes can change; callers lock on the holder itself.
 */
public class ValueHolder<T> {

    private T mValue;

    public ValueHolder(T value) {
        mValue = value;
    }

    public T getValue() {
        return mValue;
    }

    public void setValue(T value) {
        mValue = value;
    }
}
