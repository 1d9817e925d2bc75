/*
 * Wraps one Serializable value so it travels as a single Serializable object, returned by
 * reference from getContent.
 */
package br.com.jalbetro.onmobile.util;

import java.io.Serializable;

public class SerializableHolder implements Serializable {

    /**
     * A fixed version number keeps earlier serialized forms readable after the class changes.
     */
    private static final long serialVersionUID = 495720613213515848L;
    private Serializable content;

    public SerializableHolder(Serializable content) {
        this.content = content;
    }

    public Serializable getContent() {
        return content;
    }
}
