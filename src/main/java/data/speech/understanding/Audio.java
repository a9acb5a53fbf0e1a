package data.speech.understanding;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class Audio extends GeneratedMessageLite<Audio, Audio.Builder> implements AudioOrBuilder {
    public static final int AUDIO_TOS_OBJECT_FIELD_NUMBER = 12;
    public static final int BINARY_DATA_FIELD_NUMBER = 14;
    public static final int BITS_FIELD_NUMBER = 8;
    public static final int CHANNEL_FIELD_NUMBER = 9;
    public static final int CODEC_FIELD_NUMBER = 5;
    public static final int DATA_FIELD_NUMBER = 1;
    private static final Audio DEFAULT_INSTANCE = new Audio();
    public static final int FORMAT_FIELD_NUMBER = 4;
    public static final int LANGUAGE_FIELD_NUMBER = 6;
    private static volatile Parser<Audio> PARSER = null;
    public static final int RATE_FIELD_NUMBER = 7;
    public static final int ROLE_TRN_FIELD_NUMBER = 13;
    public static final int TOS_ACCESS_KEY_FIELD_NUMBER = 11;
    public static final int TOS_BUCKET_FIELD_NUMBER = 10;
    public static final int URL_FIELD_NUMBER = 2;
    public static final int URL_TYPE_FIELD_NUMBER = 3;
    private String audioTosObject_ = "";
    private int bits_;
    private ByteString binaryData_ = ByteString.EMPTY;
    private int channel_;
    private String codec_ = "";
    private String data_ = "";
    private String format_ = "";
    private String language_ = "";
    private int rate_;
    private String roleTrn_ = "";
    private String tosAccessKey_ = "";
    private String tosBucket_ = "";
    private String url_ = "";
    private String urlType_ = "";

    private Audio() {
    }

    public static final class Builder extends GeneratedMessageLite.Builder<Audio, Builder> implements AudioOrBuilder {
        private Builder() {
            super(Audio.DEFAULT_INSTANCE);
        }

        public String getData() {
            return ((Audio) this.instance).getData();
        }

        public ByteString getDataBytes() {
            return ((Audio) this.instance).getDataBytes();
        }

        public Builder setData(String value) {
            copyOnWrite();
            ((Audio) this.instance).setData(value);
            return this;
        }

        public Builder clearData() {
            copyOnWrite();
            ((Audio) this.instance).clearData();
            return this;
        }

        public Builder setDataBytes(ByteString value) {
            copyOnWrite();
            ((Audio) this.instance).setDataBytes(value);
            return this;
        }

        public String getUrl() {
            return ((Audio) this.instance).getUrl();
        }

        public ByteString getUrlBytes() {
            return ((Audio) this.instance).getUrlBytes();
        }

        public Builder setUrl(String value) {
            copyOnWrite();
            ((Audio) this.instance).setUrl(value);
            return this;
        }

        public Builder clearUrl() {
            copyOnWrite();
            ((Audio) this.instance).clearUrl();
            return this;
        }

        public Builder setUrlBytes(ByteString value) {
            copyOnWrite();
            ((Audio) this.instance).setUrlBytes(value);
            return this;
        }

        public String getUrlType() {
            return ((Audio) this.instance).getUrlType();
        }

        public ByteString getUrlTypeBytes() {
            return ((Audio) this.instance).getUrlTypeBytes();
        }

        public Builder setUrlType(String value) {
            copyOnWrite();
            ((Audio) this.instance).setUrlType(value);
            return this;
        }

        public Builder clearUrlType() {
            copyOnWrite();
            ((Audio) this.instance).clearUrlType();
            return this;
        }

        public Builder setUrlTypeBytes(ByteString value) {
            copyOnWrite();
            ((Audio) this.instance).setUrlTypeBytes(value);
            return this;
        }

        public String getFormat() {
            return ((Audio) this.instance).getFormat();
        }

        public ByteString getFormatBytes() {
            return ((Audio) this.instance).getFormatBytes();
        }

        public Builder setFormat(String value) {
            copyOnWrite();
            ((Audio) this.instance).setFormat(value);
            return this;
        }

        public Builder clearFormat() {
            copyOnWrite();
            ((Audio) this.instance).clearFormat();
            return this;
        }

        public Builder setFormatBytes(ByteString value) {
            copyOnWrite();
            ((Audio) this.instance).setFormatBytes(value);
            return this;
        }

        public String getCodec() {
            return ((Audio) this.instance).getCodec();
        }

        public ByteString getCodecBytes() {
            return ((Audio) this.instance).getCodecBytes();
        }

        public Builder setCodec(String value) {
            copyOnWrite();
            ((Audio) this.instance).setCodec(value);
            return this;
        }

        public Builder clearCodec() {
            copyOnWrite();
            ((Audio) this.instance).clearCodec();
            return this;
        }

        public Builder setCodecBytes(ByteString value) {
            copyOnWrite();
            ((Audio) this.instance).setCodecBytes(value);
            return this;
        }

        public String getLanguage() {
            return ((Audio) this.instance).getLanguage();
        }

        public ByteString getLanguageBytes() {
            return ((Audio) this.instance).getLanguageBytes();
        }

        public Builder setLanguage(String value) {
            copyOnWrite();
            ((Audio) this.instance).setLanguage(value);
            return this;
        }

        public Builder clearLanguage() {
            copyOnWrite();
            ((Audio) this.instance).clearLanguage();
            return this;
        }

        public Builder setLanguageBytes(ByteString value) {
            copyOnWrite();
            ((Audio) this.instance).setLanguageBytes(value);
            return this;
        }

        public int getRate() {
            return ((Audio) this.instance).getRate();
        }

        public Builder setRate(int value) {
            copyOnWrite();
            ((Audio) this.instance).setRate(value);
            return this;
        }

        public Builder clearRate() {
            copyOnWrite();
            ((Audio) this.instance).clearRate();
            return this;
        }

        public int getBits() {
            return ((Audio) this.instance).getBits();
        }

        public Builder setBits(int value) {
            copyOnWrite();
            ((Audio) this.instance).setBits(value);
            return this;
        }

        public Builder clearBits() {
            copyOnWrite();
            ((Audio) this.instance).clearBits();
            return this;
        }

        public int getChannel() {
            return ((Audio) this.instance).getChannel();
        }

        public Builder setChannel(int value) {
            copyOnWrite();
            ((Audio) this.instance).setChannel(value);
            return this;
        }

        public Builder clearChannel() {
            copyOnWrite();
            ((Audio) this.instance).clearChannel();
            return this;
        }

        public String getTosBucket() {
            return ((Audio) this.instance).getTosBucket();
        }

        public ByteString getTosBucketBytes() {
            return ((Audio) this.instance).getTosBucketBytes();
        }

        public Builder setTosBucket(String value) {
            copyOnWrite();
            ((Audio) this.instance).setTosBucket(value);
            return this;
        }

        public Builder clearTosBucket() {
            copyOnWrite();
            ((Audio) this.instance).clearTosBucket();
            return this;
        }

        public Builder setTosBucketBytes(ByteString value) {
            copyOnWrite();
            ((Audio) this.instance).setTosBucketBytes(value);
            return this;
        }

        public String getTosAccessKey() {
            return ((Audio) this.instance).getTosAccessKey();
        }

        public ByteString getTosAccessKeyBytes() {
            return ((Audio) this.instance).getTosAccessKeyBytes();
        }

        public Builder setTosAccessKey(String value) {
            copyOnWrite();
            ((Audio) this.instance).setTosAccessKey(value);
            return this;
        }

        public Builder clearTosAccessKey() {
            copyOnWrite();
            ((Audio) this.instance).clearTosAccessKey();
            return this;
        }

        public Builder setTosAccessKeyBytes(ByteString value) {
            copyOnWrite();
            ((Audio) this.instance).setTosAccessKeyBytes(value);
            return this;
        }

        public String getAudioTosObject() {
            return ((Audio) this.instance).getAudioTosObject();
        }

        public ByteString getAudioTosObjectBytes() {
            return ((Audio) this.instance).getAudioTosObjectBytes();
        }

        public Builder setAudioTosObject(String value) {
            copyOnWrite();
            ((Audio) this.instance).setAudioTosObject(value);
            return this;
        }

        public Builder clearAudioTosObject() {
            copyOnWrite();
            ((Audio) this.instance).clearAudioTosObject();
            return this;
        }

        public Builder setAudioTosObjectBytes(ByteString value) {
            copyOnWrite();
            ((Audio) this.instance).setAudioTosObjectBytes(value);
            return this;
        }

        public String getRoleTrn() {
            return ((Audio) this.instance).getRoleTrn();
        }

        public ByteString getRoleTrnBytes() {
            return ((Audio) this.instance).getRoleTrnBytes();
        }

        public Builder setRoleTrn(String value) {
            copyOnWrite();
            ((Audio) this.instance).setRoleTrn(value);
            return this;
        }

        public Builder clearRoleTrn() {
            copyOnWrite();
            ((Audio) this.instance).clearRoleTrn();
            return this;
        }

        public Builder setRoleTrnBytes(ByteString value) {
            copyOnWrite();
            ((Audio) this.instance).setRoleTrnBytes(value);
            return this;
        }

        public ByteString getBinaryData() {
            return ((Audio) this.instance).getBinaryData();
        }

        public Builder setBinaryData(ByteString value) {
            copyOnWrite();
            ((Audio) this.instance).setBinaryData(value);
            return this;
        }

        public Builder clearBinaryData() {
            copyOnWrite();
            ((Audio) this.instance).clearBinaryData();
            return this;
        }
    }

    private void setData(String value) {
        value.getClass();
        this.data_ = value;
    }

    private void clearData() {
        this.data_ = getDefaultInstance().getData();
    }

    private void setDataBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        this.data_ = value.toStringUtf8();
    }

    private void setUrl(String value) {
        value.getClass();
        this.url_ = value;
    }

    private void clearUrl() {
        this.url_ = getDefaultInstance().getUrl();
    }

    private void setUrlBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        this.url_ = value.toStringUtf8();
    }

    private void setUrlType(String value) {
        value.getClass();
        this.urlType_ = value;
    }

    private void clearUrlType() {
        this.urlType_ = getDefaultInstance().getUrlType();
    }

    private void setUrlTypeBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        this.urlType_ = value.toStringUtf8();
    }

    private void setFormat(String value) {
        value.getClass();
        this.format_ = value;
    }

    private void clearFormat() {
        this.format_ = getDefaultInstance().getFormat();
    }

    private void setFormatBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        this.format_ = value.toStringUtf8();
    }

    private void setCodec(String value) {
        value.getClass();
        this.codec_ = value;
    }

    private void clearCodec() {
        this.codec_ = getDefaultInstance().getCodec();
    }

    private void setCodecBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        this.codec_ = value.toStringUtf8();
    }

    private void setLanguage(String value) {
        value.getClass();
        this.language_ = value;
    }

    private void clearLanguage() {
        this.language_ = getDefaultInstance().getLanguage();
    }

    private void setLanguageBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        this.language_ = value.toStringUtf8();
    }

    private void setRate(int value) {
        this.rate_ = value;
    }

    private void clearRate() {
        this.rate_ = 0;
    }

    private void setBits(int value) {
        this.bits_ = value;
    }

    private void clearBits() {
        this.bits_ = 0;
    }

    private void setChannel(int value) {
        this.channel_ = value;
    }

    private void clearChannel() {
        this.channel_ = 0;
    }

    private void setTosBucket(String value) {
        value.getClass();
        this.tosBucket_ = value;
    }

    private void clearTosBucket() {
        this.tosBucket_ = getDefaultInstance().getTosBucket();
    }

    private void setTosBucketBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        this.tosBucket_ = value.toStringUtf8();
    }

    private void setTosAccessKey(String value) {
        value.getClass();
        this.tosAccessKey_ = value;
    }

    private void clearTosAccessKey() {
        this.tosAccessKey_ = getDefaultInstance().getTosAccessKey();
    }

    private void setTosAccessKeyBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        this.tosAccessKey_ = value.toStringUtf8();
    }

    private void setAudioTosObject(String value) {
        value.getClass();
        this.audioTosObject_ = value;
    }

    private void clearAudioTosObject() {
        this.audioTosObject_ = getDefaultInstance().getAudioTosObject();
    }

    private void setAudioTosObjectBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        this.audioTosObject_ = value.toStringUtf8();
    }

    private void setRoleTrn(String value) {
        value.getClass();
        this.roleTrn_ = value;
    }

    private void clearRoleTrn() {
        this.roleTrn_ = getDefaultInstance().getRoleTrn();
    }

    private void setRoleTrnBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        this.roleTrn_ = value.toStringUtf8();
    }

    private void setBinaryData(ByteString value) {
        value.getClass();
        this.binaryData_ = value;
    }

    private void clearBinaryData() {
        this.binaryData_ = getDefaultInstance().getBinaryData();
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(Audio.class, DEFAULT_INSTANCE);
    }

    public String getData() {
        return this.data_;
    }

    public ByteString getDataBytes() {
        return ByteString.copyFromUtf8(this.data_);
    }

    public String getUrl() {
        return this.url_;
    }

    public ByteString getUrlBytes() {
        return ByteString.copyFromUtf8(this.url_);
    }

    public String getUrlType() {
        return this.urlType_;
    }

    public ByteString getUrlTypeBytes() {
        return ByteString.copyFromUtf8(this.urlType_);
    }

    public String getFormat() {
        return this.format_;
    }

    public ByteString getFormatBytes() {
        return ByteString.copyFromUtf8(this.format_);
    }

    public String getCodec() {
        return this.codec_;
    }

    public ByteString getCodecBytes() {
        return ByteString.copyFromUtf8(this.codec_);
    }

    public String getLanguage() {
        return this.language_;
    }

    public ByteString getLanguageBytes() {
        return ByteString.copyFromUtf8(this.language_);
    }

    public int getRate() {
        return this.rate_;
    }

    public int getBits() {
        return this.bits_;
    }

    public int getChannel() {
        return this.channel_;
    }

    public String getTosBucket() {
        return this.tosBucket_;
    }

    public ByteString getTosBucketBytes() {
        return ByteString.copyFromUtf8(this.tosBucket_);
    }

    public String getTosAccessKey() {
        return this.tosAccessKey_;
    }

    public ByteString getTosAccessKeyBytes() {
        return ByteString.copyFromUtf8(this.tosAccessKey_);
    }

    public String getAudioTosObject() {
        return this.audioTosObject_;
    }

    public ByteString getAudioTosObjectBytes() {
        return ByteString.copyFromUtf8(this.audioTosObject_);
    }

    public String getRoleTrn() {
        return this.roleTrn_;
    }

    public ByteString getRoleTrnBytes() {
        return ByteString.copyFromUtf8(this.roleTrn_);
    }

    public ByteString getBinaryData() {
        return this.binaryData_;
    }

    public static Audio parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return (Audio) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Audio parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (Audio) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Audio parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (Audio) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Audio parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (Audio) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Audio parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (Audio) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Audio parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (Audio) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Audio parseFrom(InputStream input) throws IOException {
        return (Audio) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Audio parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (Audio) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Audio parseDelimitedFrom(InputStream input) throws IOException {
        return (Audio) parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static Audio parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (Audio) parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Audio parseFrom(CodedInputStream input) throws IOException {
        return (Audio) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Audio parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (Audio) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(Audio prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new Audio();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u000e\u0000\u0000\u0001\u000e\u000e\u0000\u0000\u0000\u0001Ȉ\u0002Ȉ\u0003Ȉ\u0004Ȉ\u0005Ȉ\u0006Ȉ\u0007\u0004\b\u0004\t\u0004\nȈ\u000bȈ\fȈ\rȈ\u000e\n", new Object[]{"data_", "url_", "urlType_", "format_", "codec_", "language_", "rate_", "bits_", "channel_", "tosBucket_", "tosAccessKey_", "audioTosObject_", "roleTrn_", "binaryData_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<Audio> tmpPARSER = PARSER;
                if (tmpPARSER == null) {
                    synchronized (Audio.class) {
                        tmpPARSER = PARSER;
                        if (tmpPARSER == null) {
                            tmpPARSER = new DefaultInstanceBasedParser<Audio>(DEFAULT_INSTANCE);
                            PARSER = tmpPARSER;
                        }
                    }
                }
                return tmpPARSER;
            case GET_MEMOIZED_IS_INITIALIZED:
                return Byte.valueOf((byte) 1);
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static Audio getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<Audio> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
