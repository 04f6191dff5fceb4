package com.fendedex.model;

/**
 * A result handed back to the game.
 */
public interface ArgCallback<T> {
    void callback(T arg);
}
