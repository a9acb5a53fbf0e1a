package data.speech.ast;

import com.google.protobuf.GeneratedMessageLite;

import data.speech.common.RequestMeta;
import data.speech.event.Type;
import data.speech.understanding.Audio;
import data.speech.understanding.User;

public final class TranslateRequest extends
        GeneratedMessageLite<TranslateRequest,
            TranslateRequest.Builder> implements
        TranslateRequestOrBuilder {
    private TranslateRequest() {
    }

    private int bitField0_;
    public static final int REQUEST_META_FIELD_NUMBER = 1;
    private RequestMeta requestMeta_;

    /**
     * <code>.common.RequestMeta request_meta = 1;</code>
     */
    @Override
    public boolean hasRequestMeta() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <code>.common.RequestMeta request_meta = 1;</code>
     */
    @Override
    public RequestMeta getRequestMeta() {
        return requestMeta_ == null ? RequestMeta.getDefaultInstance() : requestMeta_;
    }

    /**
     * <code>.common.RequestMeta request_meta = 1;</code>
     */
    private void setRequestMeta(RequestMeta value) {
        value.getClass();
        requestMeta_ = value;
        bitField0_ |= 0x00000001;
    }

    /**
     * <code>.common.RequestMeta request_meta = 1;</code>
     */
    private void mergeRequestMeta(RequestMeta value) {
        value.getClass();
        if (requestMeta_ != null &&
                requestMeta_ != RequestMeta.getDefaultInstance()) {
            requestMeta_ =
                    RequestMeta.newBuilder(requestMeta_).mergeFrom(value).buildPartial();
        } else {
            requestMeta_ = value;
        }
        bitField0_ |= 0x00000001;
    }

    /**
     * <code>.common.RequestMeta request_meta = 1;</code>
     */
    private void clearRequestMeta() {  requestMeta_ = null;
        bitField0_ = (bitField0_ & ~0x00000001);
    }

    public static final int EVENT_FIELD_NUMBER = 2;
    private int event_;
    /**
     * <code>.event.Type event = 2;</code>
     * @return The enum numeric value on the wire for event.
     */
    @Override
    public int getEventValue() {
        return event_;
    }
    /**
     * <code>.event.Type event = 2;</code>
     * @return The event.
     */
    @Override
    public Type getEvent() {
        Type result = Type.forNumber(event_);
        return result == null ? Type.UNRECOGNIZED : result;
    }
    /**
     * @param value The enum numeric value on the wire for event to set.
     */
    private void setEventValue(int value) {
        event_ = value;
    }
    /**
     * <code>.event.Type event = 2;</code>
     * @param value The event to set.
     */
    private void setEvent(Type value) {
        event_ = value.getNumber();

    }
    /**
     * <code>.event.Type event = 2;</code>
     */
    private void clearEvent() {
        event_ = 0;
    }

    public static final int USER_FIELD_NUMBER = 3;
    private User user_;
    /**
     * <code>.understanding.User user = 3;</code>
     */
    @Override
    public boolean hasUser() {
        return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>.understanding.User user = 3;</code>
     */
    @Override
    public User getUser() {
        return user_ == null ? User.getDefaultInstance() : user_;
    }

    /**
     * <code>.understanding.User user = 3;</code>
     */
    private void setUser(User value) {
        value.getClass();
        user_ = value;
        bitField0_ |= 0x00000002;
    }
    /**
     * <code>.understanding.User user = 3;</code>
     */
    private void mergeUser(User value) {
        value.getClass();
        if (user_ != null &&
                user_ != User.getDefaultInstance()) {
            user_ =
                    User.newBuilder(user_).mergeFrom(value).buildPartial();
        } else {
            user_ = value;
        }
        bitField0_ |= 0x00000002;
    }
    /**
     * <code>.understanding.User user = 3;</code>
     */
    private void clearUser() {  user_ = null;
        bitField0_ = (bitField0_ & ~0x00000002);
    }

    public static final int SOURCE_AUDIO_FIELD_NUMBER = 4;
    private Audio sourceAudio_;
    /**
     * <code>.understanding.Audio source_audio = 4;</code>
     */
    @Override
    public boolean hasSourceAudio() {
        return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>.understanding.Audio source_audio = 4;</code>
     */
    @Override
    public Audio getSourceAudio() {
        return sourceAudio_ == null ? Audio.getDefaultInstance() : sourceAudio_;
    }
    /**
     * <code>.understanding.Audio source_audio = 4;</code>
     */
    private void setSourceAudio(Audio value) {
        value.getClass();
        sourceAudio_ = value;
        bitField0_ |= 0x00000004;
    }
    /**
     * <code>.understanding.Audio source_audio = 4;</code>
     */
    private void mergeSourceAudio(Audio value) {
        value.getClass();
        if (sourceAudio_ != null &&
                sourceAudio_ != Audio.getDefaultInstance()) {
            sourceAudio_ =
                    Audio.newBuilder(sourceAudio_).mergeFrom(value).buildPartial();
        } else {
            sourceAudio_ = value;
        }
        bitField0_ |= 0x00000004;
    }
    /**
     * <code>.understanding.Audio source_audio = 4;</code>
     */
    private void clearSourceAudio() {  sourceAudio_ = null;
        bitField0_ = (bitField0_ & ~0x00000004);
    }

    public static final int TARGET_AUDIO_FIELD_NUMBER = 5;
    private Audio targetAudio_;
    /**
     * <code>.understanding.Audio target_audio = 5;</code>
     */
    @Override
    public boolean hasTargetAudio() {
        return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>.understanding.Audio target_audio = 5;</code>
     */
    @Override
    public Audio getTargetAudio() {
        return targetAudio_ == null ? Audio.getDefaultInstance() : targetAudio_;
    }
    /**
     * <code>.understanding.Audio target_audio = 5;</code>
     */
    private void setTargetAudio(Audio value) {
        value.getClass();
        targetAudio_ = value;
        bitField0_ |= 0x00000008;
    }
    /**
     * <code>.understanding.Audio target_audio = 5;</code>
     */
    private void mergeTargetAudio(Audio value) {
        value.getClass();
        if (targetAudio_ != null &&
                targetAudio_ != Audio.getDefaultInstance()) {
            targetAudio_ =
                    Audio.newBuilder(targetAudio_).mergeFrom(value).buildPartial();
        } else {
            targetAudio_ = value;
        }
        bitField0_ |= 0x00000008;
    }
    /**
     * <code>.understanding.Audio target_audio = 5;</code>
     */
    private void clearTargetAudio() {  targetAudio_ = null;
        bitField0_ = (bitField0_ & ~0x00000008);
    }

    public static final int REQUEST_FIELD_NUMBER = 6;
    private ReqParams request_;
    /**
     * <code>.astproto.ReqParams request = 6;</code>
     */
    @Override
    public boolean hasRequest() {
        return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>.astproto.ReqParams request = 6;</code>
     */
    @Override
    public ReqParams getRequest() {
        return request_ == null ? ReqParams.getDefaultInstance() : request_;
    }
    /**
     * <code>.astproto.ReqParams request = 6;</code>
     */
    private void setRequest(ReqParams value) {
        value.getClass();
        request_ = value;
        bitField0_ |= 0x00000010;
    }
    /**
     * <code>.astproto.ReqParams request = 6;</code>
     */
    private void mergeRequest(ReqParams value) {
        value.getClass();
        if (request_ != null &&
                request_ != ReqParams.getDefaultInstance()) {
            request_ =
                    ReqParams.newBuilder(request_).mergeFrom(value).buildPartial();
        } else {
            request_ = value;
        }
        bitField0_ |= 0x00000010;
    }
    /**
     * <code>.astproto.ReqParams request = 6;</code>
     */
    private void clearRequest() {  request_ = null;
        bitField0_ = (bitField0_ & ~0x00000010);
    }

    public static final int DENOISE_FIELD_NUMBER = 7;
    private boolean denoise_;
    /**
     * <code>bool denoise = 7;</code>
     * @return Whether the denoise field is set.
     */
    @Override
    public boolean hasDenoise() {
        return ((bitField0_ & 0x00000020) != 0);
    }
    /**
     * <code>bool denoise = 7;</code>
     * @return The denoise.
     */
    @Override
    public boolean getDenoise() {
        return denoise_;
    }
    /**
     * <code>bool denoise = 7;</code>
     * @param value The denoise to set.
     */
    private void setDenoise(boolean value) {
        bitField0_ |= 0x00000020;
        denoise_ = value;
    }
    /**
     * <code>bool denoise = 7;</code>
     */
    private void clearDenoise() {
        bitField0_ = (bitField0_ & ~0x00000020);
        denoise_ = false;
    }

    public static TranslateRequest parseFrom(
            java.nio.ByteBuffer data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static TranslateRequest parseFrom(
            java.nio.ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static TranslateRequest parseFrom(
            com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static TranslateRequest parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static TranslateRequest parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static TranslateRequest parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static TranslateRequest parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static TranslateRequest parseFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static TranslateRequest parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static TranslateRequest parseDelimitedFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static TranslateRequest parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static TranslateRequest parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(TranslateRequest prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code data.speech.ast.TranslateRequest}
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    TranslateRequest, Builder> implements
            TranslateRequestOrBuilder {
        // Construct using data.speech.ast.TranslateRequest.newBuilder()
        private Builder() {
            super(DEFAULT_INSTANCE);
        }

        /**
         * <code>.common.RequestMeta request_meta = 1;</code>
         */
        @Override

        public boolean hasRequestMeta() {
            return instance.hasRequestMeta();
        }

        /**
         * <code>.common.RequestMeta request_meta = 1;</code>
         */
        @Override

        public RequestMeta getRequestMeta() {
            return instance.getRequestMeta();
        }

        /**
         * <code>.common.RequestMeta request_meta = 1;</code>
         */
        public Builder setRequestMeta(RequestMeta value) {
            copyOnWrite();
            instance.setRequestMeta(value);
            return this;
        }/**
         * <code>.common.RequestMeta request_meta = 1;</code>
         */
        public Builder setRequestMeta(
                RequestMeta.Builder builderForValue) {
            copyOnWrite();
            instance.setRequestMeta(builderForValue.build());
            return this;
        }
        /**
         * <code>.common.RequestMeta request_meta = 1;</code>
         */
        public Builder mergeRequestMeta(RequestMeta value) {
            copyOnWrite();
            instance.mergeRequestMeta(value);
            return this;
        }
        /**
         * <code>.common.RequestMeta request_meta = 1;</code>
         */
        public Builder clearRequestMeta() {  copyOnWrite();
            instance.clearRequestMeta();
            return this;
        }

        /**
         * <code>.event.Type event = 2;</code>
         * @return The enum numeric value on the wire for event.
         */
        @Override
        public int getEventValue() {
            return instance.getEventValue();
        }
        /**
         * <code>.event.Type event = 2;</code>
         * @param value The enum numeric value on the wire for event to set.
         * @return This builder for chaining.
         */
        public Builder setEventValue(int value) {
            copyOnWrite();
            instance.setEventValue(value);
            return this;
        }
        /**
         * <code>.event.Type event = 2;</code>
         * @return The event.
         */
        @Override
        public Type getEvent() {
            return instance.getEvent();
        }
        /**
         * <code>.event.Type event = 2;</code>
         * @param value The event to set.
         * @return This builder for chaining.
         */
        public Builder setEvent(Type value) {
            copyOnWrite();
            instance.setEvent(value);
            return this;
        }
        /**
         * <code>.event.Type event = 2;</code>
         * @return This builder for chaining.
         */
        public Builder clearEvent() {
            copyOnWrite();
            instance.clearEvent();
            return this;
        }

        /**
         * <code>.understanding.User user = 3;</code>
         */
        @Override
        public boolean hasUser() {
            return instance.hasUser();
        }
        /**
         * <code>.understanding.User user = 3;</code>
         */
        @Override
        public User getUser() {
            return instance.getUser();
        }
        /**
         * <code>.understanding.User user = 3;</code>
         */
        public Builder setUser(User value) {
            copyOnWrite();
            instance.setUser(value);
            return this;
        }
        /**
         * <code>.understanding.User user = 3;</code>
         */
        public Builder setUser(
                User.Builder builderForValue) {
            copyOnWrite();
            instance.setUser(builderForValue.build());
            return this;
        }
        /**
         * <code>.understanding.User user = 3;</code>
         */
        public Builder mergeUser(User value) {
            copyOnWrite();
            instance.mergeUser(value);
            return this;
        }
        /**
         * <code>.understanding.User user = 3;</code>
         */
        public Builder clearUser() {  copyOnWrite();
            instance.clearUser();
            return this;
        }

        /**
         * <code>.understanding.Audio source_audio = 4;</code>
         */
        @Override
        public boolean hasSourceAudio() {
            return instance.hasSourceAudio();
        }
        /**
         * <code>.understanding.Audio source_audio = 4;</code>
         */
        @Override
        public Audio getSourceAudio() {
            return instance.getSourceAudio();
        }
        /**
         * <code>.understanding.Audio source_audio = 4;</code>
         */
        public Builder setSourceAudio(Audio value) {
            copyOnWrite();
            instance.setSourceAudio(value);
            return this;
        }
        /**
         * <code>.understanding.Audio source_audio = 4;</code>
         */
        public Builder setSourceAudio(
                Audio.Builder builderForValue) {
            copyOnWrite();
            instance.setSourceAudio(builderForValue.build());
            return this;
        }
        /**
         * <code>.understanding.Audio source_audio = 4;</code>
         */
        public Builder mergeSourceAudio(Audio value) {
            copyOnWrite();
            instance.mergeSourceAudio(value);
            return this;
        }
        /**
         * <code>.understanding.Audio source_audio = 4;</code>
         */
        public Builder clearSourceAudio() {  copyOnWrite();
            instance.clearSourceAudio();
            return this;
        }

        /**
         * <code>.understanding.Audio target_audio = 5;</code>
         */
        @Override
        public boolean hasTargetAudio() {
            return instance.hasTargetAudio();
        }
        /**
         * <code>.understanding.Audio target_audio = 5;</code>
         */
        @Override
        public Audio getTargetAudio() {
            return instance.getTargetAudio();
        }
        /**
         * <code>.understanding.Audio target_audio = 5;</code>
         */
        public Builder setTargetAudio(Audio value) {
            copyOnWrite();
            instance.setTargetAudio(value);
            return this;
        }
        /**
         * <code>.understanding.Audio target_audio = 5;</code>
         */
        public Builder setTargetAudio(
                Audio.Builder builderForValue) {
            copyOnWrite();
            instance.setTargetAudio(builderForValue.build());
            return this;
        }
        /**
         * <code>.understanding.Audio target_audio = 5;</code>
         */
        public Builder mergeTargetAudio(Audio value) {
            copyOnWrite();
            instance.mergeTargetAudio(value);
            return this;
        }
        /**
         * <code>.understanding.Audio target_audio = 5;</code>
         */
        public Builder clearTargetAudio() {  copyOnWrite();
            instance.clearTargetAudio();
            return this;
        }

        /**
         * <code>.astproto.ReqParams request = 6;</code>
         */
        @Override
        public boolean hasRequest() {
            return instance.hasRequest();
        }
        /**
         * <code>.astproto.ReqParams request = 6;</code>
         */
        @Override
        public ReqParams getRequest() {
            return instance.getRequest();
        }
        /**
         * <code>.astproto.ReqParams request = 6;</code>
         */
        public Builder setRequest(ReqParams value) {
            copyOnWrite();
            instance.setRequest(value);
            return this;
        }
        /**
         * <code>.astproto.ReqParams request = 6;</code>
         */
        public Builder setRequest(
                ReqParams.Builder builderForValue) {
            copyOnWrite();
            instance.setRequest(builderForValue.build());
            return this;
        }
        /**
         * <code>.astproto.ReqParams request = 6;</code>
         */
        public Builder mergeRequest(ReqParams value) {
            copyOnWrite();
            instance.mergeRequest(value);
            return this;
        }
        /**
         * <code>.astproto.ReqParams request = 6;</code>
         */
        public Builder clearRequest() {  copyOnWrite();
            instance.clearRequest();
            return this;
        }

        /**
         * <code>bool denoise = 7;</code>
         * @return Whether the denoise field is set.
         */
        @Override
        public boolean hasDenoise() {
            return instance.hasDenoise();
        }
        /**
         * <code>bool denoise = 7;</code>
         * @return The denoise.
         */
        @Override
        public boolean getDenoise() {
            return instance.getDenoise();
        }
        /**
         * <code>bool denoise = 7;</code>
         * @param value The denoise to set.
         * @return This builder for chaining.
         */
        public Builder setDenoise(boolean value) {
            copyOnWrite();
            instance.setDenoise(value);
            return this;
        }
        /**
         * <code>bool denoise = 7;</code>
         * @return This builder for chaining.
         */
        public Builder clearDenoise() {
            copyOnWrite();
            instance.clearDenoise();
            return this;
        }
    }
    @Override
    @SuppressWarnings({"unchecked"})
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new TranslateRequest();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "bitField0_",
                        "requestMeta_",
                        "event_",
                        "user_",
                        "sourceAudio_",
                        "targetAudio_",
                        "request_",
                        "denoise_",
                };
                String info =
                        "\u0000\u0007\u0000\u0001\u0001\u0007\u0007\u0000\u0000\u0000\u0001\u1009" +
                                "\u0000\u0002\f\u0003\u1009\u0001\u0004\u1009\u0002\u0005\u1009\u0003\u0006" +
                                "\u1009\u0004\u0007\u1007\u0005";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<TranslateRequest> parser = PARSER;
                if (parser == null) {
                    synchronized (TranslateRequest.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<TranslateRequest>(
                                            DEFAULT_INSTANCE);
                            PARSER = parser;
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


    private static final TranslateRequest DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new TranslateRequest();
        GeneratedMessageLite.registerDefaultInstance(
                TranslateRequest.class, DEFAULT_INSTANCE);
    }

    public static TranslateRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<TranslateRequest> PARSER;

    public static com.google.protobuf.Parser<TranslateRequest> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
