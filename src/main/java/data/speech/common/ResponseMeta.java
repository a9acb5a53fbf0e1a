package data.speech.common;

import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;

public final class ResponseMeta extends
        com.google.protobuf.GeneratedMessageLite<
                ResponseMeta, ResponseMeta.Builder> implements
        ResponseMetaOrBuilder {
    private ResponseMeta() {
        sessionID_ = "";
        message_ = "";
    }

    @SuppressWarnings("StaticAssignmentInConstructor")
    private static final ResponseMeta DEFAULT_INSTANCE;

    static {
        ResponseMeta defaultInstance = new ResponseMeta();
        // New instances are implicitly immutable so no need to make
        // immutable.
        DEFAULT_INSTANCE = defaultInstance;
        com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                ResponseMeta.class, defaultInstance);
    }

    private int bitField0_;
    public static final int SESSIONID_FIELD_NUMBER = 1;
    private String sessionID_;

    /**
     * <code>string sessionID = 1;</code>
     *
     * @return The sessionID.
     */
    @Override
    @SuppressWarnings("ProtoFieldNameStyle")
    public String getSessionID() {
        return sessionID_;
    }

    /**
     * <code>string sessionID = 1;</code>
     *
     * @return The bytes for sessionID.
     */
    @Override
    @SuppressWarnings("ProtoFieldNameStyle")
    public ByteString
    getSessionIDBytes() {
        return ByteString.copyFromUtf8(sessionID_);
    }

    /**
     * <code>string sessionID = 1;</code>
     *
     * @param value The sessionID to set.
     */
    @SuppressWarnings("ProtoFieldNameStyle")
    private void setSessionID(
            String value) {
        value.getClass();

        sessionID_ = value;
    }

    /**
     * <code>string sessionID = 1;</code>
     */
    @SuppressWarnings({
            "unused",
            "ProtoFieldNameStyle",
    })
    private void clearSessionID() {

        sessionID_ = getDefaultInstance().getSessionID();
    }

    /**
     * <code>string sessionID = 1;</code>
     *
     * @param value The bytes for sessionID to set.
     */
    @SuppressWarnings({
            "unused",
            "ProtoFieldNameStyle",
    })
    private void setSessionIDBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        sessionID_ = value.toStringUtf8();

    }

    public static final int SEQUENCE_FIELD_NUMBER = 2;
    private int sequence_;

    /**
     * <code>int32 sequence = 2;</code>
     *
     * @return The sequence.
     */
    @Override
    @SuppressWarnings("ProtoFieldNameStyle")
    public int getSequence() {
        return sequence_;
    }

    /**
     * <code>int32 sequence = 2;</code>
     *
     * @param value The sequence to set.
     */
    @SuppressWarnings("ProtoFieldNameStyle")
    private void setSequence(int value) {

        sequence_ = value;
    }

    /**
     * <code>int32 sequence = 2;</code>
     */
    @SuppressWarnings({
            "unused",
            "ProtoFieldNameStyle",
    })
    private void clearSequence() {

        sequence_ = 0;
    }

    public static final int STATUSCODE_FIELD_NUMBER = 3;
    private int statusCode_;

    /**
     * <code>int32 statusCode = 3;</code>
     *
     * @return The statusCode.
     */
    @Override
    @SuppressWarnings("ProtoFieldNameStyle")
    public int getStatusCode() {
        return statusCode_;
    }

    /**
     * <code>int32 statusCode = 3;</code>
     *
     * @param value The statusCode to set.
     */
    @SuppressWarnings("ProtoFieldNameStyle")
    private void setStatusCode(int value) {

        statusCode_ = value;
    }

    /**
     * <code>int32 statusCode = 3;</code>
     */
    @SuppressWarnings({
            "unused",
            "ProtoFieldNameStyle",
    })
    private void clearStatusCode() {

        statusCode_ = 0;
    }

    public static final int MESSAGE_FIELD_NUMBER = 4;
    private String message_;

    /**
     * <code>string message = 4;</code>
     *
     * @return The message.
     */
    @Override
    @SuppressWarnings("ProtoFieldNameStyle")
    public String getMessage() {
        return message_;
    }

    /**
     * <code>string message = 4;</code>
     *
     * @return The bytes for message.
     */
    @Override
    @SuppressWarnings("ProtoFieldNameStyle")
    public ByteString
    getMessageBytes() {
        return ByteString.copyFromUtf8(message_);
    }

    /**
     * <code>string message = 4;</code>
     *
     * @param value The message to set.
     */
    @SuppressWarnings("ProtoFieldNameStyle")
    private void setMessage(
            String value) {
        value.getClass();

        message_ = value;
    }

    /**
     * <code>string message = 4;</code>
     */
    @SuppressWarnings({
            "unused",
            "ProtoFieldNameStyle",
    })
    private void clearMessage() {

        message_ = getDefaultInstance().getMessage();
    }

    /**
     * <code>string message = 4;</code>
     *
     * @param value The bytes for message to set.
     */
    @SuppressWarnings({
            "unused",
            "ProtoFieldNameStyle",
    })
    private void setMessageBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        message_ = value.toStringUtf8();

    }

    public static final int BILLING_FIELD_NUMBER = 5;
    private Billing billing_;

    /**
     * <code>Billing billing = 5;</code>
     */
    @Override
    @SuppressWarnings("ProtoFieldNameStyle")
    public boolean hasBilling() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <code>Billing billing = 5;</code>
     */
    @Override
    @SuppressWarnings("ProtoFieldNameStyle")
    public Billing getBilling() {
        return billing_ == null ? Billing.getDefaultInstance() : billing_;
    }

    /**
     * <code>Billing billing = 5;</code>
     */
    @SuppressWarnings("ProtoFieldNameStyle")
    private void setBilling(Billing value) {
        value.getClass();
        billing_ = value;
        bitField0_ |= 0x00000001;
    }

    /**
     * <code>Billing billing = 5;</code>
     */
    @SuppressWarnings("ProtoFieldNameStyle")
    private void mergeBilling(Billing value) {
        value.getClass();
        if (billing_ != null &&
                billing_ != Billing.getDefaultInstance()) {
            billing_ =
                    Billing.newBuilder(billing_).mergeFrom(value).buildPartial();
        } else {
            billing_ = value;
        }
        bitField0_ |= 0x00000001;
    }

    /**
     * <code>Billing billing = 5;</code>
     */
    @SuppressWarnings({
            "unused",
            "ProtoFieldNameStyle",
    })
    private void clearBilling() {
        billing_ = null;
        bitField0_ = (bitField0_ & ~0x00000001);
    }

    public static ResponseMeta parseFrom(
            ByteBuffer data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static ResponseMeta parseFrom(
            ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ResponseMeta parseFrom(
            com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static ResponseMeta parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ResponseMeta parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static ResponseMeta parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ResponseMeta parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static ResponseMeta parseFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ResponseMeta parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static ResponseMeta parseDelimitedFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return parseDelimitedFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ResponseMeta parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static ResponseMeta parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(ResponseMeta prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
            com.google.protobuf.GeneratedMessageLite.Builder<
                    ResponseMeta, Builder> implements
            ResponseMetaOrBuilder {
        // Construct using ResponseMeta.newBuilder()
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        /**
         * <code>string sessionID = 1;</code>
         *
         * @return The sessionID.
         */
        @Override
        @SuppressWarnings("ProtoFieldNameStyle")
        public String getSessionID() {
            return instance.getSessionID();
        }

        /**
         * <code>string sessionID = 1;</code>
         *
         * @return The bytes for sessionID.
         */
        @Override
        @SuppressWarnings("ProtoFieldNameStyle")
        public ByteString
        getSessionIDBytes() {
            return instance.getSessionIDBytes();
        }

        /**
         * <code>string sessionID = 1;</code>
         *
         * @param value The sessionID to set.
         * @return This builder for chaining.
         */
        @SuppressWarnings("ProtoFieldNameStyle")
        public Builder setSessionID(
                String value) {
            copyOnWrite();
            instance.setSessionID(value);
            return this;
        }

        /**
         * <code>string sessionID = 1;</code>
         *
         * @return This builder for chaining.
         */
        @SuppressWarnings("ProtoFieldNameStyle")
        public Builder clearSessionID() {
            copyOnWrite();
            instance.clearSessionID();
            return this;
        }

        /**
         * <code>string sessionID = 1;</code>
         *
         * @param value The bytes for sessionID to set.
         * @return This builder for chaining.
         */
        @SuppressWarnings("ProtoFieldNameStyle")
        public Builder setSessionIDBytes(
                ByteString value) {
            copyOnWrite();
            instance.setSessionIDBytes(value);
            return this;
        }

        /**
         * <code>int32 sequence = 2;</code>
         *
         * @return The sequence.
         */
        @Override
        @SuppressWarnings("ProtoFieldNameStyle")
        public int getSequence() {
            return instance.getSequence();
        }

        /**
         * <code>int32 sequence = 2;</code>
         *
         * @param value The sequence to set.
         * @return This builder for chaining.
         */
        @SuppressWarnings("ProtoFieldNameStyle")
        public Builder setSequence(int value) {
            copyOnWrite();
            instance.setSequence(value);
            return this;
        }

        /**
         * <code>int32 sequence = 2;</code>
         *
         * @return This builder for chaining.
         */
        @SuppressWarnings("ProtoFieldNameStyle")
        public Builder clearSequence() {
            copyOnWrite();
            instance.clearSequence();
            return this;
        }

        /**
         * <code>int32 statusCode = 3;</code>
         *
         * @return The statusCode.
         */
        @Override
        @SuppressWarnings("ProtoFieldNameStyle")
        public int getStatusCode() {
            return instance.getStatusCode();
        }

        /**
         * <code>int32 statusCode = 3;</code>
         *
         * @param value The statusCode to set.
         * @return This builder for chaining.
         */
        @SuppressWarnings("ProtoFieldNameStyle")
        public Builder setStatusCode(int value) {
            copyOnWrite();
            instance.setStatusCode(value);
            return this;
        }

        /**
         * <code>int32 statusCode = 3;</code>
         *
         * @return This builder for chaining.
         */
        @SuppressWarnings("ProtoFieldNameStyle")
        public Builder clearStatusCode() {
            copyOnWrite();
            instance.clearStatusCode();
            return this;
        }

        /**
         * <code>string message = 4;</code>
         *
         * @return The message.
         */
        @Override
        @SuppressWarnings("ProtoFieldNameStyle")
        public String getMessage() {
            return instance.getMessage();
        }

        /**
         * <code>string message = 4;</code>
         *
         * @return The bytes for message.
         */
        @Override
        @SuppressWarnings("ProtoFieldNameStyle")
        public ByteString
        getMessageBytes() {
            return instance.getMessageBytes();
        }

        /**
         * <code>string message = 4;</code>
         *
         * @param value The message to set.
         * @return This builder for chaining.
         */
        @SuppressWarnings("ProtoFieldNameStyle")
        public Builder setMessage(
                String value) {
            copyOnWrite();
            instance.setMessage(value);
            return this;
        }

        /**
         * <code>string message = 4;</code>
         *
         * @return This builder for chaining.
         */
        @SuppressWarnings("ProtoFieldNameStyle")
        public Builder clearMessage() {
            copyOnWrite();
            instance.clearMessage();
            return this;
        }

        /**
         * <code>string message = 4;</code>
         *
         * @param value The bytes for message to set.
         * @return This builder for chaining.
         */
        @SuppressWarnings("ProtoFieldNameStyle")
        public Builder setMessageBytes(
                ByteString value) {
            copyOnWrite();
            instance.setMessageBytes(value);
            return this;
        }

        /**
         * <code>Billing billing = 5;</code>
         */
        @Override
        @SuppressWarnings("ProtoFieldNameStyle")
        public boolean hasBilling() {
            return instance.hasBilling();
        }

        /**
         * <code>Billing billing = 5;</code>
         */
        @Override
        @SuppressWarnings("ProtoFieldNameStyle")
        public Billing getBilling() {
            return instance.getBilling();
        }

        /**
         * <code>Billing billing = 5;</code>
         */
        @SuppressWarnings("ProtoFieldNameStyle")
        public Builder setBilling(Billing value) {
            copyOnWrite();
            instance.setBilling(value);
            return this;
        }

        /**
         * <code>Billing billing = 5;</code>
         */
        @SuppressWarnings("ProtoFieldNameStyle")
        public Builder setBilling(
                Billing.Builder builderForValue) {
            copyOnWrite();
            instance.setBilling(builderForValue.build());
            return this;
        }

        /**
         * <code>Billing billing = 5;</code>
         */
        @SuppressWarnings("ProtoFieldNameStyle")
        public Builder mergeBilling(Billing value) {
            copyOnWrite();
            instance.mergeBilling(value);
            return this;
        }

        /**
         * <code>Billing billing = 5;</code>
         */
        @SuppressWarnings("ProtoFieldNameStyle")
        public Builder clearBilling() {
            copyOnWrite();
            instance.clearBilling();
            return this;
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new ResponseMeta();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "bitField0_",
                        "sessionID_",
                        "sequence_",
                        "statusCode_",
                        "message_",
                        "billing_",
                };
                String info =
                        "\u0000\u0005\u0000\u0001\u0001\u0005\u0005\u0000\u0000\u0000\u0001\u0208\u0002" +
                                "\u0004\u0003\u0004\u0004\u0208\u0005\u1009\u0000";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<ResponseMeta> parser = PARSER;
                if (parser == null) {
                    synchronized (ResponseMeta.class) {
                        parser = PARSER;
                        if (parser == null) {
                            PARSER =
                                    parser = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<ResponseMeta>(
                                            DEFAULT_INSTANCE);
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }

    private static volatile com.google.protobuf.Parser<ResponseMeta> PARSER;

    public static ResponseMeta getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static com.google.protobuf.Parser<ResponseMeta> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
