package data.speech.understanding;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Result extends
        com.google.protobuf.GeneratedMessageLite<
                Result, Result.Builder> implements
        ResultOrBuilder {
    private int bitField0_;

    private Result() {
        text_ = "";
        utterances_ = emptyProtobufList();
        language_ = "";
        resultType_ = "";
        oriText_ = "";
    }

    public static final int TEXT_FIELD_NUMBER = 1;
    private String text_;

    /**
     * @return The text.
     */
    @Override
    public String getText() {
        return text_;
    }

    /**
     * @return The bytes for text.
     */
    @Override
    public com.google.protobuf.ByteString
    getTextBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(text_);
    }

    /**
     * @param value
     *     The text to set.
     */
    private void setText(
            String value) {
        value.getClass();
        text_ = value;
    }

    private void clearText() {

        text_ = getDefaultInstance().getText();
    }

    /**
     * @param value
     *     The bytes for text to set.
     */
    private void setTextBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        text_ = value.toStringUtf8();
    }

    public static final int UTTERANCES_FIELD_NUMBER = 2;
    private Internal.ProtobufList<Utterance> utterances_;

    @Override
    public List<Utterance> getUtterancesList() {
        return utterances_;
    }

    public List<? extends UtteranceOrBuilder>
    getUtterancesOrBuilderList() {
        return utterances_;
    }

    @Override
    public int getUtterancesCount() {
        return utterances_.size();
    }

    @Override
    public Utterance getUtterances(int index) {
        return utterances_.get(index);
    }

    public UtteranceOrBuilder getUtterancesOrBuilder(
            int index) {
        return utterances_.get(index);
    }

    private void ensureUtterancesIsMutable() {
        Internal.ProtobufList<Utterance> tmp = utterances_;
        if (!tmp.isModifiable()) {
            utterances_ =
                    com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
        }
    }

    private void setUtterances(
            int index, Utterance value) {
        value.getClass();
        ensureUtterancesIsMutable();
        utterances_.set(index, value);
    }

    private void addUtterances(Utterance value) {
        value.getClass();
        ensureUtterancesIsMutable();
        utterances_.add(value);
    }

    private void addUtterances(
            int index, Utterance value) {
        value.getClass();
        ensureUtterancesIsMutable();
        utterances_.add(index, value);
    }

    private void addAllUtterances(
            Iterable<? extends Utterance> values) {
        ensureUtterancesIsMutable();
        com.google.protobuf.AbstractMessageLite.addAll(
                values, utterances_);
    }

    private void clearUtterances() {
        utterances_ = emptyProtobufList();
    }

    private void removeUtterances(int index) {
        ensureUtterancesIsMutable();
        utterances_.remove(index);
    }

    public static final int CONFIDENCE_FIELD_NUMBER = 3;
    private double confidence_;

    /**
     * @return The confidence.
     */
    @Override
    public double getConfidence() {
        return confidence_;
    }

    /**
     * @param value The confidence to set.
     */
    private void setConfidence(double value) {

        confidence_ = value;
    }

    private void clearConfidence() {

        confidence_ = 0D;
    }

    public static final int GLOBAL_CONFIDENCE_FIELD_NUMBER = 4;
    private double globalConfidence_;

    /**
     * @return The globalConfidence.
     */
    @Override
    public double getGlobalConfidence() {
        return globalConfidence_;
    }

    /**
     * @param value The globalConfidence to set.
     */
    private void setGlobalConfidence(double value) {

        globalConfidence_ = value;
    }

    private void clearGlobalConfidence() {

        globalConfidence_ = 0D;
    }

    public static final int LANGUAGE_FIELD_NUMBER = 5;
    private String language_;

    /**
     * @return The language.
     */
    @Override
    public String getLanguage() {
        return language_;
    }

    /**
     * @return The bytes for language.
     */
    @Override
    public com.google.protobuf.ByteString
    getLanguageBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(language_);
    }

    /**
     * @param value
     *     The language to set.
     */
    private void setLanguage(
            String value) {
        value.getClass();
        language_ = value;
    }

    private void clearLanguage() {

        language_ = getDefaultInstance().getLanguage();
    }

    /**
     * @param value
     *     The bytes for language to set.
     */
    private void setLanguageBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        language_ = value.toStringUtf8();
    }

    public static final int LANGUAGE_DETAILS_FIELD_NUMBER = 6;
    private static final class LanguageDetailsDefaultEntryHolder {
        static final com.google.protobuf.MapEntryLite<
                String, LanguageDetail> defaultEntry =
                com.google.protobuf.MapEntryLite
                        .<String, LanguageDetail>newDefaultInstance(
                                com.google.protobuf.WireFormat.FieldType.STRING,
                                "",
                                com.google.protobuf.WireFormat.FieldType.MESSAGE,
                                LanguageDetail.getDefaultInstance());
    }
    private com.google.protobuf.MapFieldLite<
            String, LanguageDetail> languageDetails_ =
            com.google.protobuf.MapFieldLite.emptyMapField();
    private com.google.protobuf.MapFieldLite<String, LanguageDetail>
    internalGetLanguageDetails() {
        return languageDetails_;
    }
    private com.google.protobuf.MapFieldLite<String, LanguageDetail>
    internalGetMutableLanguageDetails() {
        if (!languageDetails_.isMutable()) {
            languageDetails_ = languageDetails_.mutableCopy();
        }
        return languageDetails_;
    }

    @Override
    public int getLanguageDetailsCount() {
        return internalGetLanguageDetails().size();
    }

    @Override
    public boolean containsLanguageDetails(
            String key) {
        key.getClass();
        return internalGetLanguageDetails().containsKey(key);
    }

    /**
     * Use {@link #getLanguageDetailsMap()} instead.
     */
    @Override
    @Deprecated
    public Map<String, LanguageDetail> getLanguageDetails() {
        return getLanguageDetailsMap();
    }

    @Override
    public Map<String, LanguageDetail> getLanguageDetailsMap() {
        return Collections.unmodifiableMap(
                internalGetLanguageDetails());
    }

    @Override
    public LanguageDetail getLanguageDetailsOrDefault(
            String key,
            LanguageDetail defaultValue) {
        key.getClass();
        Map<String, LanguageDetail> map =
                internalGetLanguageDetails();
        return map.containsKey(key) ? map.get(key) : defaultValue;
    }

    @Override
    public LanguageDetail getLanguageDetailsOrThrow(
            String key) {
        key.getClass();
        Map<String, LanguageDetail> map =
                internalGetLanguageDetails();
        if (!map.containsKey(key)) {
            throw new IllegalArgumentException();
        }
        return map.get(key);
    }

    private Map<String, LanguageDetail>
    getMutableLanguageDetailsMap() {
        return internalGetMutableLanguageDetails();
    }

    public static final int TERMINATION_FIELD_NUMBER = 7;
    private boolean termination_;

    /**
     * @return Whether the termination field is set.
     */
    @Override
    public boolean hasTermination() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * @return The termination.
     */
    @Override
    public boolean getTermination() {
        return termination_;
    }

    /**
     * @param value The termination to set.
     */
    private void setTermination(boolean value) {
        bitField0_ |= 0x00000001;
        termination_ = value;
    }

    private void clearTermination() {
        bitField0_ = (bitField0_ & ~0x00000001);
        termination_ = false;
    }

    public static final int VOLUME_FIELD_NUMBER = 8;
    private double volume_;

    /**
     * @return The volume.
     */
    @Override
    public double getVolume() {
        return volume_;
    }

    /**
     * @param value The volume to set.
     */
    private void setVolume(double value) {

        volume_ = value;
    }

    private void clearVolume() {

        volume_ = 0D;
    }

    public static final int SPEECH_RATE_FIELD_NUMBER = 9;
    private double speechRate_;

    /**
     * @return The speechRate.
     */
    @Override
    public double getSpeechRate() {
        return speechRate_;
    }

    /**
     * @param value The speechRate to set.
     */
    private void setSpeechRate(double value) {

        speechRate_ = value;
    }

    private void clearSpeechRate() {

        speechRate_ = 0D;
    }

    public static final int RESULT_TYPE_FIELD_NUMBER = 10;
    private String resultType_;

    /**
     * @return The resultType.
     */
    @Override
    public String getResultType() {
        return resultType_;
    }

    /**
     * @return The bytes for resultType.
     */
    @Override
    public com.google.protobuf.ByteString
    getResultTypeBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(resultType_);
    }

    /**
     * @param value
     *     The resultType to set.
     */
    private void setResultType(
            String value) {
        value.getClass();
        resultType_ = value;
    }

    private void clearResultType() {

        resultType_ = getDefaultInstance().getResultType();
    }

    /**
     * @param value
     *     The bytes for resultType to set.
     */
    private void setResultTypeBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        resultType_ = value.toStringUtf8();
    }

    public static final int ORI_TEXT_FIELD_NUMBER = 11;
    private String oriText_;

    /**
     * @return The oriText.
     */
    @Override
    public String getOriText() {
        return oriText_;
    }

    /**
     * @return The bytes for oriText.
     */
    @Override
    public com.google.protobuf.ByteString
    getOriTextBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(oriText_);
    }

    /**
     * @param value
     *     The oriText to set.
     */
    private void setOriText(
            String value) {
        value.getClass();
        oriText_ = value;
    }

    private void clearOriText() {

        oriText_ = getDefaultInstance().getOriText();
    }

    /**
     * @param value
     *     The bytes for oriText to set.
     */
    private void setOriTextBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        oriText_ = value.toStringUtf8();
    }

    public static final int PREFETCH_FIELD_NUMBER = 12;
    private boolean prefetch_;
    /**
     * @return Whether the prefetch field is set.
     */
    @Override
    public boolean hasPrefetch() {
        return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * @return The prefetch.
     */
    @Override
    public boolean getPrefetch() {
        return prefetch_;
    }
    /**
     * @param value The prefetch to set.
     */
    private void setPrefetch(boolean value) {
        bitField0_ |= 0x00000002;
        prefetch_ = value;
    }
    private void clearPrefetch() {
        bitField0_ = (bitField0_ & ~0x00000002);
        prefetch_ = false;
    }

    public static final int ADDITIONS_FIELD_NUMBER = 100;
    private static final class AdditionsDefaultEntryHolder {
        static final com.google.protobuf.MapEntryLite<
                String, String> defaultEntry =
                com.google.protobuf.MapEntryLite
                        .<String, String>newDefaultInstance(
                                com.google.protobuf.WireFormat.FieldType.STRING,
                                "",
                                com.google.protobuf.WireFormat.FieldType.STRING,
                                "");
    }
    private com.google.protobuf.MapFieldLite<
            String, String> additions_ =
            com.google.protobuf.MapFieldLite.emptyMapField();
    private com.google.protobuf.MapFieldLite<String, String>
    internalGetAdditions() {
        return additions_;
    }
    private com.google.protobuf.MapFieldLite<String, String>
    internalGetMutableAdditions() {
        if (!additions_.isMutable()) {
            additions_ = additions_.mutableCopy();
        }
        return additions_;
    }

    @Override
    public int getAdditionsCount() {
        return internalGetAdditions().size();
    }

    @Override
    public boolean containsAdditions(
            String key) {
        key.getClass();
        return internalGetAdditions().containsKey(key);
    }

    /**
     * Use {@link #getAdditionsMap()} instead.
     */
    @Override
    @Deprecated
    public Map<String, String> getAdditions() {
        return getAdditionsMap();
    }

    @Override
    public Map<String, String> getAdditionsMap() {
        return Collections.unmodifiableMap(
                internalGetAdditions());
    }

    @Override
    public String getAdditionsOrDefault(
            String key,
            String defaultValue) {
        key.getClass();
        Map<String, String> map =
                internalGetAdditions();
        return map.containsKey(key) ? map.get(key) : defaultValue;
    }

    @Override
    public String getAdditionsOrThrow(
            String key) {
        key.getClass();
        Map<String, String> map =
                internalGetAdditions();
        if (!map.containsKey(key)) {
            throw new IllegalArgumentException();
        }
        return map.get(key);
    }

    private Map<String, String>
    getMutableAdditionsMap() {
        return internalGetMutableAdditions();
    }


    public static Result parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static Result parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Result parseFrom(
            com.google.protobuf.ByteString data)
            throws InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static Result parseFrom(
            com.google.protobuf.ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Result parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static Result parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Result parseFrom(InputStream input)
            throws IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static Result parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static Result parseDelimitedFrom(InputStream input)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static Result parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return parseDelimitedFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static Result parseFrom(
            CodedInputStream input)
            throws IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static Result parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(Result prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
            com.google.protobuf.GeneratedMessageLite.Builder<
                    Result, Builder> implements
            ResultOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        /**
         * @return The text.
         */
        @Override
        public String getText() {
            return instance.getText();
        }
        /**
         * @return The bytes for text.
         */
        @Override
        public com.google.protobuf.ByteString
        getTextBytes() {
            return instance.getTextBytes();
        }
        /**
         * @param value The text to set.
         * @return This builder for chaining.
         */
        public Builder setText(
                String value) {
            copyOnWrite();
            instance.setText(value);
            return this;
        }
        /**
         * @return This builder for chaining.
         */
        public Builder clearText() {
            copyOnWrite();
            instance.clearText();
            return this;
        }
        /**
         * @param value The bytes for text to set.
         * @return This builder for chaining.
         */
        public Builder setTextBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setTextBytes(value);
            return this;
        }

        @Override
        public List<Utterance> getUtterancesList() {
            return Collections.unmodifiableList(
                    instance.getUtterancesList());
        }
        @Override
        public int getUtterancesCount() {
            return instance.getUtterancesCount();
        }
        @Override
        public Utterance getUtterances(int index) {
            return instance.getUtterances(index);
        }
        public Builder setUtterances(
                int index, Utterance value) {
            copyOnWrite();
            instance.setUtterances(index, value);
            return this;
        }
        public Builder setUtterances(
                int index, Utterance.Builder builderForValue) {
            copyOnWrite();
            instance.setUtterances(index,
                    builderForValue.build());
            return this;
        }
        public Builder addUtterances(Utterance value) {
            copyOnWrite();
            instance.addUtterances(value);
            return this;
        }
        public Builder addUtterances(
                int index, Utterance value) {
            copyOnWrite();
            instance.addUtterances(index, value);
            return this;
        }
        public Builder addUtterances(
                Utterance.Builder builderForValue) {
            copyOnWrite();
            instance.addUtterances(builderForValue.build());
            return this;
        }
        public Builder addUtterances(
                int index, Utterance.Builder builderForValue) {
            copyOnWrite();
            instance.addUtterances(index, builderForValue.build());
            return this;
        }
        public Builder addAllUtterances(
                Iterable<? extends Utterance> values) {
            copyOnWrite();
            instance.addAllUtterances(values);
            return this;
        }
        public Builder clearUtterances() {
            copyOnWrite();
            instance.clearUtterances();
            return this;
        }
        public Builder removeUtterances(int index) {
            copyOnWrite();
            instance.removeUtterances(index);
            return this;
        }

        /**
         * @return The confidence.
         */
        @Override
        public double getConfidence() {
            return instance.getConfidence();
        }
        /**
         * @param value The confidence to set.
         * @return This builder for chaining.
         */
        public Builder setConfidence(double value) {
            copyOnWrite();
            instance.setConfidence(value);
            return this;
        }
        /**
         * @return This builder for chaining.
         */
        public Builder clearConfidence() {
            copyOnWrite();
            instance.clearConfidence();
            return this;
        }

        /**
         * @return The globalConfidence.
         */
        @Override
        public double getGlobalConfidence() {
            return instance.getGlobalConfidence();
        }
        /**
         * @param value The globalConfidence to set.
         * @return This builder for chaining.
         */
        public Builder setGlobalConfidence(double value) {
            copyOnWrite();
            instance.setGlobalConfidence(value);
            return this;
        }
        /**
         * @return This builder for chaining.
         */
        public Builder clearGlobalConfidence() {
            copyOnWrite();
            instance.clearGlobalConfidence();
            return this;
        }

        /**
         * @return The language.
         */
        @Override
        public String getLanguage() {
            return instance.getLanguage();
        }
        /**
         * @return The bytes for language.
         */
        @Override
        public com.google.protobuf.ByteString
        getLanguageBytes() {
            return instance.getLanguageBytes();
        }
        /**
         * @param value The language to set.
         * @return This builder for chaining.
         */
        public Builder setLanguage(
                String value) {
            copyOnWrite();
            instance.setLanguage(value);
            return this;
        }
        /**
         * @return This builder for chaining.
         */
        public Builder clearLanguage() {
            copyOnWrite();
            instance.clearLanguage();
            return this;
        }
        /**
         * @param value The bytes for language to set.
         * @return This builder for chaining.
         */
        public Builder setLanguageBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setLanguageBytes(value);
            return this;
        }

        @Override
        public int getLanguageDetailsCount() {
            return instance.getLanguageDetailsMap().size();
        }

        @Override
        public boolean containsLanguageDetails(
                String key) {
            key.getClass();
            return instance.getLanguageDetailsMap().containsKey(key);
        }

        public Builder clearLanguageDetails() {
            copyOnWrite();
            instance.getMutableLanguageDetailsMap().clear();
            return this;
        }

        public Builder removeLanguageDetails(
                String key) {
            key.getClass();
            copyOnWrite();
            instance.getMutableLanguageDetailsMap().remove(key);
            return this;
        }
        /**
         * Use {@link #getLanguageDetailsMap()} instead.
         */
        @Override
        @Deprecated
        public Map<String, LanguageDetail> getLanguageDetails() {
            return getLanguageDetailsMap();
        }
        @Override
        public Map<String, LanguageDetail> getLanguageDetailsMap() {
            return Collections.unmodifiableMap(
                    instance.getLanguageDetailsMap());
        }
        @Override
        public LanguageDetail getLanguageDetailsOrDefault(
                String key,
                LanguageDetail defaultValue) {
            key.getClass();
            Map<String, LanguageDetail> map =
                    instance.getLanguageDetailsMap();
            return map.containsKey(key) ? map.get(key) : defaultValue;
        }
        @Override
        public LanguageDetail getLanguageDetailsOrThrow(
                String key) {
            key.getClass();
            Map<String, LanguageDetail> map =
                    instance.getLanguageDetailsMap();
            if (!map.containsKey(key)) {
                throw new IllegalArgumentException();
            }
            return map.get(key);
        }

        public Builder putLanguageDetails(
                String key,
                LanguageDetail value) {
            key.getClass();
            value.getClass();
            copyOnWrite();
            instance.getMutableLanguageDetailsMap()
                    .put(key, value);
            return this;
        }
        public Builder putAllLanguageDetails(
                Map<String, LanguageDetail> values) {
            copyOnWrite();
            instance.getMutableLanguageDetailsMap()
                    .putAll(values);
            return this;
        }

        /**
         * @return Whether the termination field is set.
         */
        @Override
        public boolean hasTermination() {
            return instance.hasTermination();
        }
        /**
         * @return The termination.
         */
        @Override
        public boolean getTermination() {
            return instance.getTermination();
        }
        /**
         * @param value The termination to set.
         * @return This builder for chaining.
         */
        public Builder setTermination(boolean value) {
            copyOnWrite();
            instance.setTermination(value);
            return this;
        }
        /**
         * @return This builder for chaining.
         */
        public Builder clearTermination() {
            copyOnWrite();
            instance.clearTermination();
            return this;
        }

        /**
         * @return The volume.
         */
        @Override
        public double getVolume() {
            return instance.getVolume();
        }
        /**
         * @param value The volume to set.
         * @return This builder for chaining.
         */
        public Builder setVolume(double value) {
            copyOnWrite();
            instance.setVolume(value);
            return this;
        }
        /**
         * @return This builder for chaining.
         */
        public Builder clearVolume() {
            copyOnWrite();
            instance.clearVolume();
            return this;
        }

        /**
         * @return The speechRate.
         */
        @Override
        public double getSpeechRate() {
            return instance.getSpeechRate();
        }
        /**
         * @param value The speechRate to set.
         * @return This builder for chaining.
         */
        public Builder setSpeechRate(double value) {
            copyOnWrite();
            instance.setSpeechRate(value);
            return this;
        }
        /**
         * @return This builder for chaining.
         */
        public Builder clearSpeechRate() {
            copyOnWrite();
            instance.clearSpeechRate();
            return this;
        }

        /**
         * @return The resultType.
         */
        @Override
        public String getResultType() {
            return instance.getResultType();
        }
        /**
         * @return The bytes for resultType.
         */
        @Override
        public com.google.protobuf.ByteString
        getResultTypeBytes() {
            return instance.getResultTypeBytes();
        }
        /**
         * @param value The resultType to set.
         * @return This builder for chaining.
         */
        public Builder setResultType(
                String value) {
            copyOnWrite();
            instance.setResultType(value);
            return this;
        }
        /**
         * @return This builder for chaining.
         */
        public Builder clearResultType() {
            copyOnWrite();
            instance.clearResultType();
            return this;
        }
        /**
         * @param value The bytes for resultType to set.
         * @return This builder for chaining.
         */
        public Builder setResultTypeBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setResultTypeBytes(value);
            return this;
        }

        /**
         * @return The oriText.
         */
        @Override
        public String getOriText() {
            return instance.getOriText();
        }
        /**
         * @return The bytes for oriText.
         */
        @Override
        public com.google.protobuf.ByteString
        getOriTextBytes() {
            return instance.getOriTextBytes();
        }
        /**
         * @param value The oriText to set.
         * @return This builder for chaining.
         */
        public Builder setOriText(
                String value) {
            copyOnWrite();
            instance.setOriText(value);
            return this;
        }
        /**
         * @return This builder for chaining.
         */
        public Builder clearOriText() {
            copyOnWrite();
            instance.clearOriText();
            return this;
        }
        /**
         * @param value The bytes for oriText to set.
         * @return This builder for chaining.
         */
        public Builder setOriTextBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setOriTextBytes(value);
            return this;
        }

        /**
         * @return Whether the prefetch field is set.
         */
        @Override
        public boolean hasPrefetch() {
            return instance.hasPrefetch();
        }
        /**
         * @return The prefetch.
         */
        @Override
        public boolean getPrefetch() {
            return instance.getPrefetch();
        }
        /**
         * @param value The prefetch to set.
         * @return This builder for chaining.
         */
        public Builder setPrefetch(boolean value) {
            copyOnWrite();
            instance.setPrefetch(value);
            return this;
        }
        /**
         * @return This builder for chaining.
         */
        public Builder clearPrefetch() {
            copyOnWrite();
            instance.clearPrefetch();
            return this;
        }

        @Override
        public int getAdditionsCount() {
            return instance.getAdditionsMap().size();
        }

        @Override
        public boolean containsAdditions(
                String key) {
            key.getClass();
            return instance.getAdditionsMap().containsKey(key);
        }

        public Builder clearAdditions() {
            copyOnWrite();
            instance.getMutableAdditionsMap().clear();
            return this;
        }

        public Builder removeAdditions(
                String key) {
            key.getClass();
            copyOnWrite();
            instance.getMutableAdditionsMap().remove(key);
            return this;
        }
        /**
         * Use {@link #getAdditionsMap()} instead.
         */
        @Override
        @Deprecated
        public Map<String, String> getAdditions() {
            return getAdditionsMap();
        }
        @Override
        public Map<String, String> getAdditionsMap() {
            return Collections.unmodifiableMap(
                    instance.getAdditionsMap());
        }
        @Override
        public String getAdditionsOrDefault(
                String key,
                String defaultValue) {
            key.getClass();
            Map<String, String> map =
                    instance.getAdditionsMap();
            return map.containsKey(key) ? map.get(key) : defaultValue;
        }
        @Override
        public String getAdditionsOrThrow(
                String key) {
            key.getClass();
            Map<String, String> map =
                    instance.getAdditionsMap();
            if (!map.containsKey(key)) {
                throw new IllegalArgumentException();
            }
            return map.get(key);
        }

        public Builder putAdditions(
                String key,
                String value) {
            key.getClass();
            value.getClass();
            copyOnWrite();
            instance.getMutableAdditionsMap()
                    .put(key, value);
            return this;
        }
        public Builder putAllAdditions(
                Map<String, String> values) {
            copyOnWrite();
            instance.getMutableAdditionsMap()
                    .putAll(values);
            return this;
        }
    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new Result();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "bitField0_",
                        "text_",
                        "utterances_",
                        Utterance.class,
                        "confidence_",
                        "globalConfidence_",
                        "language_",
                        "languageDetails_",
                        LanguageDetailsDefaultEntryHolder.defaultEntry,
                        "termination_",
                        "volume_",
                        "speechRate_",
                        "resultType_",
                        "oriText_",
                        "prefetch_",
                        "additions_",
                        AdditionsDefaultEntryHolder.defaultEntry,
                };
                String info =
                        "\u0000\r\u0000\u0001\u0001d\r\u0002\u0001\u0000\u0001\u0208\u0002\u001b\u0003\u0000\u0004\u0000\u0005"
                                + "\u0208\u00062\u0007\u1007\u0000\b\u0000\t\u0000\n\u0208\u000b\u0208\f\u1007\u0001d2"
                        ;
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<Result> parser = PARSER;
                if (parser == null) {
                    synchronized (Result.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<Result>(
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


    private static final Result DEFAULT_INSTANCE;
    static {
        Result defaultInstance = new Result();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                Result.class, defaultInstance);
    }

    public static Result getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<Result> PARSER;

    public static Parser<Result> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
