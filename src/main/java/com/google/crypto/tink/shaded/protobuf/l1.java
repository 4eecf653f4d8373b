/*
 * Stores a message's syntax, message-set flag, field descriptors, initialization-check indices and
 * default instance in public mutable fields, and returns them through MessageInfo accessors.
 */
package com.google.crypto.tink.shaded.protobuf;

public final class l1 implements MessageInfo {
    /**
     * Nothing here assigns these fields, so getters return null or false until a caller sets them.
     */
    public ProtoSyntax syntax;
    public boolean messageSetWireFormat;
    public int[] checkInitialized;
    public FieldInfo[] fields;
    public MessageLite defaultInstance;

    @Override
    public boolean isMessageSetWireFormat() {
        return this.messageSetWireFormat;
    }

    @Override
    public ProtoSyntax getSyntax() {
        return this.syntax;
    }

    @Override
    public MessageLite getDefaultInstance() {
        return this.defaultInstance;
    }

    /**
     * Returns the stored array reference itself, so callers share it with this object.
     */
    public int[] getCheckInitialized() {
        return this.checkInitialized;
    }

    public FieldInfo[] getFields() {
        return this.fields;
    }
}
