package data.speech.common;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

/**
 * ResponseMeta's billing (field 5). No reader uses any of its fields, so it declares none; a parsed
 * message keeps what the server sent as unknown fields.
 */
public final class Billing extends GeneratedMessageLite<Billing, Billing.Builder> {
    private static final Billing DEFAULT_INSTANCE;
    private static volatile Parser<Billing> PARSER;

    private Billing() {
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(Billing prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object obj, Object obj2) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new Billing();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0000", null);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<Billing> parser = PARSER;
                if (parser == null) {
                    synchronized (Billing.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    static {
        Billing instance = new Billing();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(Billing.class, instance);
    }

    public static Billing getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static final class Builder extends GeneratedMessageLite.Builder<Billing, Builder> {
        private Builder() {
            super(Billing.DEFAULT_INSTANCE);
        }
    }
}
