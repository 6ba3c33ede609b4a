/*
 * Abstract subclass of BaseContentProvider that adds no members, plus sixty empty concrete nested
 * classes, StubP00 to StubP59, that take all their behaviour from BaseContentProvider. The classes
 * differ only by name. This makes any provider change in BaseContentProvider apply to every one of
 * them.
 */
package com.selredex.double_another.stub;

/**
 * Abstract, so only the nested classes can be created; as they are concrete and empty, they
 * compile only if BaseContentProvider leaves no abstract method unimplemented.
 */
public abstract class ContentProviderStub extends BaseContentProvider {
    
    /**
     * Static, so no outer instance is needed; names use two digits from 00, unlike the P0 to P59
     * names of the activity proxies.
     */
    public static class StubP00 extends ContentProviderStub {
    }

    public static class StubP01 extends ContentProviderStub {
    }

    public static class StubP02 extends ContentProviderStub {
    }

    public static class StubP03 extends ContentProviderStub {
    }

    public static class StubP04 extends ContentProviderStub {
    }

    public static class StubP05 extends ContentProviderStub {
    }

    public static class StubP06 extends ContentProviderStub {
    }

    public static class StubP07 extends ContentProviderStub {
    }

    public static class StubP08 extends ContentProviderStub {
    }

    public static class StubP09 extends ContentProviderStub {
    }

    public static class StubP10 extends ContentProviderStub {
    }

    public static class StubP11 extends ContentProviderStub {
    }

    public static class StubP12 extends ContentProviderStub {
    }

    public static class StubP13 extends ContentProviderStub {
    }

    public static class StubP14 extends ContentProviderStub {
    }

    public static class StubP15 extends ContentProviderStub {
    }

    public static class StubP16 extends ContentProviderStub {
    }

    public static class StubP17 extends ContentProviderStub {
    }

    public static class StubP18 extends ContentProviderStub {
    }

    public static class StubP19 extends ContentProviderStub {
    }

    public static class StubP20 extends ContentProviderStub {
    }

    public static class StubP21 extends ContentProviderStub {
    }

    public static class StubP22 extends ContentProviderStub {
    }

    public static class StubP23 extends ContentProviderStub {
    }

    public static class StubP24 extends ContentProviderStub {
    }

    public static class StubP25 extends ContentProviderStub {
    }

    public static class StubP26 extends ContentProviderStub {
    }

    public static class StubP27 extends ContentProviderStub {
    }

    public static class StubP28 extends ContentProviderStub {
    }

    public static class StubP29 extends ContentProviderStub {
    }

    public static class StubP30 extends ContentProviderStub {
    }

    public static class StubP31 extends ContentProviderStub {
    }

    public static class StubP32 extends ContentProviderStub {
    }

    public static class StubP33 extends ContentProviderStub {
    }

    public static class StubP34 extends ContentProviderStub {
    }

    public static class StubP35 extends ContentProviderStub {
    }

    public static class StubP36 extends ContentProviderStub {
    }

    public static class StubP37 extends ContentProviderStub {
    }

    public static class StubP38 extends ContentProviderStub {
    }

    public static class StubP39 extends ContentProviderStub {
    }

    public static class StubP40 extends ContentProviderStub {
    }

    public static class StubP41 extends ContentProviderStub {
    }

    public static class StubP42 extends ContentProviderStub {
    }

    public static class StubP43 extends ContentProviderStub {
    }

    public static class StubP44 extends ContentProviderStub {
    }

    public static class StubP45 extends ContentProviderStub {
    }

    public static class StubP46 extends ContentProviderStub {
    }

    public static class StubP47 extends ContentProviderStub {
    }

    public static class StubP48 extends ContentProviderStub {
    }

    public static class StubP49 extends ContentProviderStub {
    }

    public static class StubP50 extends ContentProviderStub {
    }

    public static class StubP51 extends ContentProviderStub {
    }

    public static class StubP52 extends ContentProviderStub {
    }

    public static class StubP53 extends ContentProviderStub {
    }

    public static class StubP54 extends ContentProviderStub {
    }

    public static class StubP55 extends ContentProviderStub {
    }

    public static class StubP56 extends ContentProviderStub {
    }

    public static class StubP57 extends ContentProviderStub {
    }

    public static class StubP58 extends ContentProviderStub {
    }

    /**
     * Last of the sixty; a new one needs the next two-digit name and, being empty, gets the same
     * behaviour.
     */
    public static class StubP59 extends ContentProviderStub {
    }
}
