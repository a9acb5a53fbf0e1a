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

public final class Word extends GeneratedMessageLite<Word, Word.Builder> implements WordOrBuilder {
    public static final int BLANK_DURATION_FIELD_NUMBER = 4;
    public static final int CONFIDENCE_FIELD_NUMBER = 6;
    private static final Word DEFAULT_INSTANCE;
    public static final int END_TIME_FIELD_NUMBER = 3;
    private static volatile Parser<Word> PARSER = null;
    public static final int PRONOUNCE_FIELD_NUMBER = 5;
    public static final int START_TIME_FIELD_NUMBER = 2;
    public static final int TEXT_FIELD_NUMBER = 1;
    private int blankDuration_;
    private double confidence_;
    private int endTime_;
    private String pronounce_ = "";
    private int startTime_;
    private String text_ = "";

    private Word() {
    }

    public String getText() {
        return this.text_;
    }

    public ByteString getTextBytes() {
        return ByteString.copyFromUtf8(this.text_);
    }

    private void setText(String str) {
        str.getClass();
        this.text_ = str;
    }

    private void clearText() {
        this.text_ = getDefaultInstance().getText();
    }

    private void setTextBytes(ByteString byteString) {
        checkByteStringIsUtf8(byteString);
        this.text_ = byteString.toStringUtf8();
    }

    public int getStartTime() {
        return this.startTime_;
    }

    private void setStartTime(int i) {
        this.startTime_ = i;
    }

    private void clearStartTime() {
        this.startTime_ = 0;
    }

    public int getEndTime() {
        return this.endTime_;
    }

    private void setEndTime(int i) {
        this.endTime_ = i;
    }

    private void clearEndTime() {
        this.endTime_ = 0;
    }

    public int getBlankDuration() {
        return this.blankDuration_;
    }

    private void setBlankDuration(int i) {
        this.blankDuration_ = i;
    }

    private void clearBlankDuration() {
        this.blankDuration_ = 0;
    }

    public String getPronounce() {
        return this.pronounce_;
    }

    public ByteString getPronounceBytes() {
        return ByteString.copyFromUtf8(this.pronounce_);
    }

    private void setPronounce(String str) {
        str.getClass();
        this.pronounce_ = str;
    }

    private void clearPronounce() {
        this.pronounce_ = getDefaultInstance().getPronounce();
    }

    private void setPronounceBytes(ByteString byteString) {
        checkByteStringIsUtf8(byteString);
        this.pronounce_ = byteString.toStringUtf8();
    }

    public double getConfidence() {
        return this.confidence_;
    }

    private void setConfidence(double d) {
        this.confidence_ = d;
    }

    private void clearConfidence() {
        this.confidence_ = 0.0d;
    }

    public static Word parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static Word parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistryLite);
    }

    public static Word parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
    }

    public static Word parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistryLite);
    }

    public static Word parseFrom(byte[] bArr) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr);
    }

    public static Word parseFrom(byte[] bArr, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr, extensionRegistryLite);
    }

    public static Word parseFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static Word parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
    }

    public static Word parseDelimitedFrom(InputStream inputStream) throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static Word parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
    }

    public static Word parseFrom(CodedInputStream codedInputStream) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
    }

    public static Word parseFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistryLite);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(Word word) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(word);
    }

    protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object obj, Object obj2) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new Word();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0006\u0000\u0000\u0001\u0006\u0006\u0000\u0000\u0000\u0001\u0208\u0002\u0004\u0003\u0004\u0004\u0004\u0005\u0208\u0006\u0000", new Object[]{"text_", "startTime_", "endTime_", "blankDuration_", "pronounce_", "confidence_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<Word> parser = PARSER;
                if (parser == null) {
                    synchronized (Word.class) {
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
        Word word = new Word();
        DEFAULT_INSTANCE = word;
        GeneratedMessageLite.registerDefaultInstance(Word.class, word);
    }

    public static Word getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<Word> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static final class Builder extends GeneratedMessageLite.Builder<Word, Builder> implements WordOrBuilder {
        private Builder() {
            super(Word.DEFAULT_INSTANCE);
        }

        public String getText() {
            return this.instance.getText();
        }

        public ByteString getTextBytes() {
            return this.instance.getTextBytes();
        }

        public Builder setText(String str) {
            copyOnWrite();
            ((Word) this.instance).setText(str);
            return this;
        }

        public Builder clearText() {
            copyOnWrite();
            ((Word) this.instance).clearText();
            return this;
        }

        public Builder setTextBytes(ByteString byteString) {
            copyOnWrite();
            ((Word) this.instance).setTextBytes(byteString);
            return this;
        }

        public int getStartTime() {
            return this.instance.getStartTime();
        }

        public Builder setStartTime(int i) {
            copyOnWrite();
            ((Word) this.instance).setStartTime(i);
            return this;
        }

        public Builder clearStartTime() {
            copyOnWrite();
            ((Word) this.instance).clearStartTime();
            return this;
        }

        public int getEndTime() {
            return this.instance.getEndTime();
        }

        public Builder setEndTime(int i) {
            copyOnWrite();
            ((Word) this.instance).setEndTime(i);
            return this;
        }

        public Builder clearEndTime() {
            copyOnWrite();
            ((Word) this.instance).clearEndTime();
            return this;
        }

        public int getBlankDuration() {
            return this.instance.getBlankDuration();
        }

        public Builder setBlankDuration(int i) {
            copyOnWrite();
            ((Word) this.instance).setBlankDuration(i);
            return this;
        }

        public Builder clearBlankDuration() {
            copyOnWrite();
            ((Word) this.instance).clearBlankDuration();
            return this;
        }

        public String getPronounce() {
            return this.instance.getPronounce();
        }

        public ByteString getPronounceBytes() {
            return this.instance.getPronounceBytes();
        }

        public Builder setPronounce(String str) {
            copyOnWrite();
            ((Word) this.instance).setPronounce(str);
            return this;
        }

        public Builder clearPronounce() {
            copyOnWrite();
            ((Word) this.instance).clearPronounce();
            return this;
        }

        public Builder setPronounceBytes(ByteString byteString) {
            copyOnWrite();
            ((Word) this.instance).setPronounceBytes(byteString);
            return this;
        }

        public double getConfidence() {
            return this.instance.getConfidence();
        }

        public Builder setConfidence(double d) {
            copyOnWrite();
            ((Word) this.instance).setConfidence(d);
            return this;
        }

        public Builder clearConfidence() {
            copyOnWrite();
            ((Word) this.instance).clearConfidence();
            return this;
        }
    }
}
