/*
 * A callback receives either a parsed result or an error message string.
 */
package com.quaderix.nissanleaf.data;

public interface ServiceCallback<T> {

    void onSuccess(T object);

    void onFailure(String errorMessage);
}
