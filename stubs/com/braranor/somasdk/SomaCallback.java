// Stand-in for the Soma SDK's result callback.
package com.braranor.somasdk;

import com.braranor.somasdk.common.SomaException;

public interface SomaCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(SomaException error);
}
