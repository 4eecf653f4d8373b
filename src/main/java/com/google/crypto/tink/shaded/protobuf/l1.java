package com.google.crypto.tink.shaded.protobuf;

public final class l1 implements q0 {
    public c1 a;
    public boolean b;
    public int[] c;
    public u[] d;
    public s0 e;

    @Override // com.google.crypto.tink.shaded.protobuf.q0
    public boolean a() {
        return this.b;
    }

    @Override // com.google.crypto.tink.shaded.protobuf.q0
    public c1 b() {
        return this.a;
    }

    @Override // com.google.crypto.tink.shaded.protobuf.q0
    public s0 c() {
        return this.e;
    }

    public int[] d() {
        return this.c;
    }

    public u[] e() {
        return this.d;
    }
}
