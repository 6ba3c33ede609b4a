/*
 * Subclass of BaseReceiver that adds no members, plus sixty empty static subclasses, StubP00 to
 * StubP59, that inherit everything from it and differ only by class name.
 */
package com.selredex.double_another.stub;

/**
 * Not abstract, unlike ContentProviderStub, so ReceiverStub itself can be created as well as each
 * numbered subclass.
 */
public class ReceiverStub extends BaseReceiver {
    
    /**
     * Static and empty, so each behaves exactly like BaseReceiver and needs no outer instance;
     * numbering runs without gaps.
     */
    public static class StubP00 extends ReceiverStub {
    }

    public static class StubP01 extends ReceiverStub {
    }

    public static class StubP02 extends ReceiverStub {
    }

    public static class StubP03 extends ReceiverStub {
    }

    public static class StubP04 extends ReceiverStub {
    }

    public static class StubP05 extends ReceiverStub {
    }

    public static class StubP06 extends ReceiverStub {
    }

    public static class StubP07 extends ReceiverStub {
    }

    public static class StubP08 extends ReceiverStub {
    }

    public static class StubP09 extends ReceiverStub {
    }

    public static class StubP10 extends ReceiverStub {
    }

    public static class StubP11 extends ReceiverStub {
    }

    public static class StubP12 extends ReceiverStub {
    }

    public static class StubP13 extends ReceiverStub {
    }

    public static class StubP14 extends ReceiverStub {
    }

    public static class StubP15 extends ReceiverStub {
    }

    public static class StubP16 extends ReceiverStub {
    }

    public static class StubP17 extends ReceiverStub {
    }

    public static class StubP18 extends ReceiverStub {
    }

    public static class StubP19 extends ReceiverStub {
    }

    public static class StubP20 extends ReceiverStub {
    }

    public static class StubP21 extends ReceiverStub {
    }

    public static class StubP22 extends ReceiverStub {
    }

    public static class StubP23 extends ReceiverStub {
    }

    public static class StubP24 extends ReceiverStub {
    }

    public static class StubP25 extends ReceiverStub {
    }

    public static class StubP26 extends ReceiverStub {
    }

    public static class StubP27 extends ReceiverStub {
    }

    public static class StubP28 extends ReceiverStub {
    }

    public static class StubP29 extends ReceiverStub {
    }

    public static class StubP30 extends ReceiverStub {
    }

    public static class StubP31 extends ReceiverStub {
    }

    public static class StubP32 extends ReceiverStub {
    }

    public static class StubP33 extends ReceiverStub {
    }

    public static class StubP34 extends ReceiverStub {
    }

    public static class StubP35 extends ReceiverStub {
    }

    public static class StubP36 extends ReceiverStub {
    }

    public static class StubP37 extends ReceiverStub {
    }

    public static class StubP38 extends ReceiverStub {
    }

    public static class StubP39 extends ReceiverStub {
    }

    public static class StubP40 extends ReceiverStub {
    }

    public static class StubP41 extends ReceiverStub {
    }

    public static class StubP42 extends ReceiverStub {
    }

    public static class StubP43 extends ReceiverStub {
    }

    public static class StubP44 extends ReceiverStub {
    }

    public static class StubP45 extends ReceiverStub {
    }

    public static class StubP46 extends ReceiverStub {
    }

    public static class StubP47 extends ReceiverStub {
    }

    public static class StubP48 extends ReceiverStub {
    }

    public static class StubP49 extends ReceiverStub {
    }

    public static class StubP50 extends ReceiverStub {
    }

    public static class StubP51 extends ReceiverStub {
    }

    public static class StubP52 extends ReceiverStub {
    }

    public static class StubP53 extends ReceiverStub {
    }

    public static class StubP54 extends ReceiverStub {
    }

    public static class StubP55 extends ReceiverStub {
    }

    public static class StubP56 extends ReceiverStub {
    }

    public static class StubP57 extends ReceiverStub {
    }

    public static class StubP58 extends ReceiverStub {
    }

    /**
     * Last of the sixty receiver classes.
     */
    public static class StubP59 extends ReceiverStub {
    }
}
