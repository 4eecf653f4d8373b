package com.google.crypto.tink.shaded.protobuf;

public final class l1 implements MessageInfo {
    public ProtoSyntax a;
    public boolean b;
    public int[] c;
    public FieldInfo[] d;
    public MessageLite e;

    @Override // com.google.crypto.tink.shaded.protobuf.MessageInfo
    public boolean isMessageSetWireFormat() {
        return this.b;
    }

    @Override // com.google.crypto.tink.shaded.protobuf.MessageInfo
    public ProtoSyntax getSyntax() {
        return this.a;
    }

    @Override // com.google.crypto.tink.shaded.protobuf.MessageInfo
    public MessageLite getDefaultInstance() {
        return this.e;
    }

    public int[] getCheckInitialized() {
        return this.c;
    }

    public FieldInfo[] getFields() {
        return this.d;
    }
}
