package data.speech.understanding;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

/**
 * The value of Result's language_details map. No reader uses any of its fields, so it declares
 * none; a parsed message keeps what the server sent as unknown fields.
 */
public final class LanguageDetail extends GeneratedMessageLite<LanguageDetail, LanguageDetail.Builder> {
    private static final LanguageDetail DEFAULT_INSTANCE;
    private static volatile Parser<LanguageDetail> PARSER;

    private LanguageDetail() {
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(LanguageDetail prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object obj, Object obj2) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new LanguageDetail();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0000", null);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<LanguageDetail> parser = PARSER;
                if (parser == null) {
                    synchronized (LanguageDetail.class) {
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
        LanguageDetail instance = new LanguageDetail();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(LanguageDetail.class, instance);
    }

    public static LanguageDetail getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static final class Builder extends GeneratedMessageLite.Builder<LanguageDetail, Builder> {
        private Builder() {
            super(LanguageDetail.DEFAULT_INSTANCE);
        }
    }
}
