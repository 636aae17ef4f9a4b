// Stand-in for the Soma SDK's error.
package com.braranor.somasdk.common;

public class SomaException extends RuntimeException {
    public SomaException(String message) {
        super(message);
    }
}
