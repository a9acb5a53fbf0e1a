package data.speech.understanding;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One recognised utterance of a Result (field 2). Field numbers follow its siblings: the text and
 * times first as in Word, then the rest in the order UtteranceOrBuilder names them, and additions
 * as 100 as in Result.
 */
public final class Utterance extends GeneratedMessageLite<Utterance, Utterance.Builder> implements UtteranceOrBuilder {
    public static final int ADDITIONS_FIELD_NUMBER = 100;
    public static final int CHANNEL_ID_FIELD_NUMBER = 9;
    public static final int CONFIDENCE_FIELD_NUMBER = 7;
    private static final Utterance DEFAULT_INSTANCE;
    public static final int DEFINITE_FIELD_NUMBER = 4;
    public static final int END_TIME_FIELD_NUMBER = 3;
    public static final int LANGUAGE_FIELD_NUMBER = 6;
    private static volatile Parser<Utterance> PARSER = null;
    public static final int SPEAKER_FIELD_NUMBER = 8;
    public static final int START_TIME_FIELD_NUMBER = 2;
    public static final int TEXT_FIELD_NUMBER = 1;
    public static final int WORDS_FIELD_NUMBER = 5;
    private MapFieldLite<String, String> additions_ = MapFieldLite.emptyMapField();
    private int bitField0_;
    private int channelId_;
    private double confidence_;
    private boolean definite_;
    private int endTime_;
    private String language_ = "";
    private int speaker_;
    private int startTime_;
    private String text_ = "";
    private Internal.ProtobufList<Word> words_ = emptyProtobufList();

    private static final class AdditionsDefaultEntryHolder {
        static final MapEntryLite<String, String> defaultEntry = MapEntryLite.newDefaultInstance(
                WireFormat.FieldType.STRING, "", WireFormat.FieldType.STRING, "");
    }

    private Utterance() {
    }

    public String getText() {
        return this.text_;
    }

    public ByteString getTextBytes() {
        return ByteString.copyFromUtf8(this.text_);
    }

    public int getStartTime() {
        return this.startTime_;
    }

    public int getEndTime() {
        return this.endTime_;
    }

    public boolean hasDefinite() {
        return (this.bitField0_ & 1) != 0;
    }

    public boolean getDefinite() {
        return this.definite_;
    }

    public List<Word> getWordsList() {
        return this.words_;
    }

    public int getWordsCount() {
        return this.words_.size();
    }

    public Word getWords(int i) {
        return this.words_.get(i);
    }

    public String getLanguage() {
        return this.language_;
    }

    public ByteString getLanguageBytes() {
        return ByteString.copyFromUtf8(this.language_);
    }

    public double getConfidence() {
        return this.confidence_;
    }

    public int getSpeaker() {
        return this.speaker_;
    }

    public int getChannelId() {
        return this.channelId_;
    }

    public int getAdditionsCount() {
        return this.additions_.size();
    }

    public boolean containsAdditions(String str) {
        str.getClass();
        return this.additions_.containsKey(str);
    }

    @Deprecated
    public Map<String, String> getAdditions() {
        return getAdditionsMap();
    }

    public Map<String, String> getAdditionsMap() {
        return Collections.unmodifiableMap(this.additions_);
    }

    public String getAdditionsOrDefault(String str, String str2) {
        str.getClass();
        return this.additions_.containsKey(str) ? this.additions_.get(str) : str2;
    }

    public String getAdditionsOrThrow(String str) {
        str.getClass();
        if (!this.additions_.containsKey(str)) {
            throw new IllegalArgumentException();
        }
        return this.additions_.get(str);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object obj, Object obj2) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new Utterance();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\n\u0000\u0001\u0001d\n\u0001\u0001\u0000\u0001\u0208\u0002\u0004\u0003\u0004\u0004\u1007\u0000\u0005\u001b\u0006\u0208\u0007\u0000\b\u0004\t\u0004d2", new Object[]{"bitField0_", "text_", "startTime_", "endTime_", "definite_", "words_", Word.class, "language_", "confidence_", "speaker_", "channelId_", "additions_", AdditionsDefaultEntryHolder.defaultEntry});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<Utterance> parser = PARSER;
                if (parser == null) {
                    synchronized (Utterance.class) {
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
        Utterance utterance = new Utterance();
        DEFAULT_INSTANCE = utterance;
        GeneratedMessageLite.registerDefaultInstance(Utterance.class, utterance);
    }

    public static Utterance getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static final class Builder extends GeneratedMessageLite.Builder<Utterance, Builder> {
        private Builder() {
            super(Utterance.DEFAULT_INSTANCE);
        }
    }
}
