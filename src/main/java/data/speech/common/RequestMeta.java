package data.speech.common;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class RequestMeta extends
        GeneratedMessageLite<RequestMeta, RequestMeta.Builder> implements
        RequestMetaOrBuilder {
    private RequestMeta() {
        endpoint_ = "";
        appKey_ = "";
        appID_ = "";
        resourceID_ = "";
        connectionID_ = "";
        sessionID_ = "";
    }

    public static final int ENDPOINT_FIELD_NUMBER = 1;
    private String endpoint_;

    public String getEndpoint() {
        return endpoint_;
    }

    public ByteString getEndpointBytes() {
        return ByteString.copyFromUtf8(endpoint_);
    }

    private void setEndpoint(String value) {
        java.lang.Class<?> valueClass = value.getClass();

        endpoint_ = value;
    }

    private void clearEndpoint() {
        endpoint_ = getDefaultInstance().getEndpoint();
    }

    private void setEndpointBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        endpoint_ = value.toStringUtf8();

    }

    public static final int APPKEY_FIELD_NUMBER = 2;
    private String appKey_;

    public String getAppKey() {
        return appKey_;
    }

    public ByteString getAppKeyBytes() {
        return ByteString.copyFromUtf8(appKey_);
    }

    private void setAppKey(String value) {
        java.lang.Class<?> valueClass = value.getClass();

        appKey_ = value;
    }

    private void clearAppKey() {
        appKey_ = getDefaultInstance().getAppKey();
    }

    private void setAppKeyBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        appKey_ = value.toStringUtf8();

    }

    public static final int APPID_FIELD_NUMBER = 3;
    private String appID_;

    public String getAppID() {
        return appID_;
    }

    public ByteString getAppIDBytes() {
        return ByteString.copyFromUtf8(appID_);
    }

    private void setAppID(String value) {
        java.lang.Class<?> valueClass = value.getClass();

        appID_ = value;
    }

    private void clearAppID() {
        appID_ = getDefaultInstance().getAppID();
    }

    private void setAppIDBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        appID_ = value.toStringUtf8();

    }

    public static final int RESOURCEID_FIELD_NUMBER = 4;
    private String resourceID_;

    public String getResourceID() {
        return resourceID_;
    }

    public ByteString getResourceIDBytes() {
        return ByteString.copyFromUtf8(resourceID_);
    }

    private void setResourceID(String value) {
        java.lang.Class<?> valueClass = value.getClass();

        resourceID_ = value;
    }

    private void clearResourceID() {
        resourceID_ = getDefaultInstance().getResourceID();
    }

    private void setResourceIDBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        resourceID_ = value.toStringUtf8();

    }

    public static final int CONNECTIONID_FIELD_NUMBER = 5;
    private String connectionID_;

    public String getConnectionID() {
        return connectionID_;
    }

    public ByteString getConnectionIDBytes() {
        return ByteString.copyFromUtf8(connectionID_);
    }

    private void setConnectionID(String value) {
        java.lang.Class<?> valueClass = value.getClass();

        connectionID_ = value;
    }

    private void clearConnectionID() {
        connectionID_ = getDefaultInstance().getConnectionID();
    }

    private void setConnectionIDBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        connectionID_ = value.toStringUtf8();

    }

    public static final int SESSIONID_FIELD_NUMBER = 6;
    private String sessionID_;

    public String getSessionID() {
        return sessionID_;
    }

    public ByteString getSessionIDBytes() {
        return ByteString.copyFromUtf8(sessionID_);
    }

    private void setSessionID(String value) {
        java.lang.Class<?> valueClass = value.getClass();

        sessionID_ = value;
    }

    private void clearSessionID() {
        sessionID_ = getDefaultInstance().getSessionID();
    }

    private void setSessionIDBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        sessionID_ = value.toStringUtf8();

    }

    public static final int SEQUENCE_FIELD_NUMBER = 7;
    private int sequence_;

    public int getSequence() {
        return sequence_;
    }

    private void setSequence(int value) {
        sequence_ = value;
    }

    private void clearSequence() {

        sequence_ = 0;
    }

    public static RequestMeta parseFrom(ByteBuffer data)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data);
    }

    public static RequestMeta parseFrom(ByteBuffer data,
                                        ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static RequestMeta parseFrom(ByteString data)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data);
    }

    public static RequestMeta parseFrom(ByteString data,
                                        ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static RequestMeta parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data);
    }

    public static RequestMeta parseFrom(byte[] data,
                                        ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static RequestMeta parseFrom(InputStream input) throws IOException {
        return parseFrom(DEFAULT_INSTANCE, input);
    }

    public static RequestMeta parseFrom(InputStream input,
                                        ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static RequestMeta parseDelimitedFrom(InputStream input)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static RequestMeta parseDelimitedFrom(InputStream input,
                                                 ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static RequestMeta parseFrom(CodedInputStream input)
            throws IOException {
        return parseFrom(DEFAULT_INSTANCE, input);
    }

    public static RequestMeta parseFrom(CodedInputStream input,
                                        ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(RequestMeta prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<RequestMeta, Builder> implements
            RequestMetaOrBuilder {

        private Builder() {
            super(DEFAULT_INSTANCE);
        }

        public String getEndpoint() {
            return instance.getEndpoint();
        }

        public ByteString getEndpointBytes() {
            return instance.getEndpointBytes();
        }

        public Builder setEndpoint(String value) {
            copyOnWrite();
            instance.setEndpoint(value);
            return this;
        }

        public Builder clearEndpoint() {
            copyOnWrite();
            instance.clearEndpoint();
            return this;
        }

        public Builder setEndpointBytes(ByteString value) {
            copyOnWrite();
            instance.setEndpointBytes(value);
            return this;
        }

        public String getAppKey() {
            return instance.getAppKey();
        }

        public ByteString getAppKeyBytes() {
            return instance.getAppKeyBytes();
        }

        public Builder setAppKey(String value) {
            copyOnWrite();
            instance.setAppKey(value);
            return this;
        }

        public Builder clearAppKey() {
            copyOnWrite();
            instance.clearAppKey();
            return this;
        }

        public Builder setAppKeyBytes(ByteString value) {
            copyOnWrite();
            instance.setAppKeyBytes(value);
            return this;
        }

        public String getAppID() {
            return instance.getAppID();
        }

        public ByteString getAppIDBytes() {
            return instance.getAppIDBytes();
        }

        public Builder setAppID(String value) {
            copyOnWrite();
            instance.setAppID(value);
            return this;
        }

        public Builder clearAppID() {
            copyOnWrite();
            instance.clearAppID();
            return this;
        }

        public Builder setAppIDBytes(ByteString value) {
            copyOnWrite();
            instance.setAppIDBytes(value);
            return this;
        }

        public String getResourceID() {
            return instance.getResourceID();
        }

        public ByteString getResourceIDBytes() {
            return instance.getResourceIDBytes();
        }

        public Builder setResourceID(String value) {
            copyOnWrite();
            instance.setResourceID(value);
            return this;
        }

        public Builder clearResourceID() {
            copyOnWrite();
            instance.clearResourceID();
            return this;
        }

        public Builder setResourceIDBytes(ByteString value) {
            copyOnWrite();
            instance.setResourceIDBytes(value);
            return this;
        }

        public String getConnectionID() {
            return instance.getConnectionID();
        }

        public ByteString getConnectionIDBytes() {
            return instance.getConnectionIDBytes();
        }

        public Builder setConnectionID(String value) {
            copyOnWrite();
            instance.setConnectionID(value);
            return this;
        }

        public Builder clearConnectionID() {
            copyOnWrite();
            instance.clearConnectionID();
            return this;
        }

        public Builder setConnectionIDBytes(ByteString value) {
            copyOnWrite();
            instance.setConnectionIDBytes(value);
            return this;
        }

        public String getSessionID() {
            return instance.getSessionID();
        }

        public ByteString getSessionIDBytes() {
            return instance.getSessionIDBytes();
        }

        public Builder setSessionID(String value) {
            copyOnWrite();
            instance.setSessionID(value);
            return this;
        }

        public Builder clearSessionID() {
            copyOnWrite();
            instance.clearSessionID();
            return this;
        }

        public Builder setSessionIDBytes(ByteString value) {
            copyOnWrite();
            instance.setSessionIDBytes(value);
            return this;
        }

        public int getSequence() {
            return instance.getSequence();
        }

        public Builder setSequence(int value) {
            copyOnWrite();
            instance.setSequence(value);
            return this;
        }

        public Builder clearSequence() {
            copyOnWrite();
            instance.clearSequence();
            return this;
        }
    }

    @Override
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new RequestMeta();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]
                        {
                                "endpoint_",
                                "appKey_",
                                "appID_",
                                "resourceID_",
                                "connectionID_",
                                "sessionID_",
                                "sequence_",
                        };
                String info =
                        "\u0000\u0007\u0000\u0000\u0001\u0007\u0007\u0000\u0000\u0000"
                                + "\u0001\u0208\u0002\u0208\u0003\u0208" +
                                "\u0004\u0208\u0005\u0208\u0006\u0208" +
                                "\u0007\u0004";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<RequestMeta> parser = PARSER;
                if (parser == null) {
                    synchronized (RequestMeta.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<RequestMeta>(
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

    private static final RequestMeta DEFAULT_INSTANCE;

    static {
        RequestMeta defaultInstance = new RequestMeta();

        DEFAULT_INSTANCE = defaultInstance;

        GeneratedMessageLite.registerDefaultInstance(
                RequestMeta.class, defaultInstance);
    }

    public static RequestMeta getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<RequestMeta> PARSER;

    public static Parser<RequestMeta> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
