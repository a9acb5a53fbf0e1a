package data.speech.understanding;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

/**
 * ReqParams' notification (field 101). No reader uses any of its fields, so it declares none; a
 * parsed message keeps what the server sent as unknown fields.
 */
public final class AsrNotification extends GeneratedMessageLite<AsrNotification, AsrNotification.Builder> {
    private static final AsrNotification DEFAULT_INSTANCE;
    private static volatile Parser<AsrNotification> PARSER;

    private AsrNotification() {
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(AsrNotification prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object obj, Object obj2) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new AsrNotification();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0000", null);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<AsrNotification> parser = PARSER;
                if (parser == null) {
                    synchronized (AsrNotification.class) {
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
        AsrNotification instance = new AsrNotification();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(AsrNotification.class, instance);
    }

    public static AsrNotification getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static final class Builder extends GeneratedMessageLite.Builder<AsrNotification, Builder> {
        private Builder() {
            super(AsrNotification.DEFAULT_INSTANCE);
        }
    }
}
