package data.speech.ast;

public final class ReqParams extends
    com.google.protobuf.GeneratedMessageLite<
        ReqParams, ReqParams.Builder> implements
    ReqParamsOrBuilder {
  private ReqParams() {
    mode_ = "";
    sourceLanguage_ = "";
    targetLanguage_ = "";
    speakerId_ = "";
  }
  private int bitField0_;
  public static final int MODE_FIELD_NUMBER = 1;
  private java.lang.String mode_;
  /**
   * <code>string mode = 1;</code>
   * @return The mode.
   */
  @java.lang.Override
  public java.lang.String getMode() {
    return mode_;
  }
  /**
   * <code>string mode = 1;</code>
   * @return The bytes for mode.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getModeBytes() {
    return com.google.protobuf.ByteString.copyFromUtf8(mode_);
  }
  /**
   * <code>string mode = 1;</code>
   * @param value The mode to set.
   */
  private void setMode(
      java.lang.String value) {
    value.getClass();

    mode_ = value;
  }
  /**
   * <code>string mode = 1;</code>
   */
  private void clearMode() {

    mode_ = getDefaultInstance().getMode();
  }
  /**
   * <code>string mode = 1;</code>
   * @param value The bytes for mode to set.
   */
  private void setModeBytes(
      com.google.protobuf.ByteString value) {
    checkByteStringIsUtf8(value);
    mode_ = value.toStringUtf8();

  }

  public static final int SOURCE_LANGUAGE_FIELD_NUMBER = 2;
  private java.lang.String sourceLanguage_;
  /**
   * <code>string source_language = 2;</code>
   * @return The sourceLanguage.
   */
  @java.lang.Override
  public java.lang.String getSourceLanguage() {
    return sourceLanguage_;
  }
  /**
   * <code>string source_language = 2;</code>
   * @return The bytes for sourceLanguage.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getSourceLanguageBytes() {
    return com.google.protobuf.ByteString.copyFromUtf8(sourceLanguage_);
  }
  /**
   * <code>string source_language = 2;</code>
   * @param value The sourceLanguage to set.
   */
  private void setSourceLanguage(
      java.lang.String value) {
    value.getClass();

    sourceLanguage_ = value;
  }
  /**
   * <code>string source_language = 2;</code>
   */
  private void clearSourceLanguage() {

    sourceLanguage_ = getDefaultInstance().getSourceLanguage();
  }
  /**
   * <code>string source_language = 2;</code>
   * @param value The bytes for sourceLanguage to set.
   */
  private void setSourceLanguageBytes(
      com.google.protobuf.ByteString value) {
    checkByteStringIsUtf8(value);
    sourceLanguage_ = value.toStringUtf8();

  }

  public static final int TARGET_LANGUAGE_FIELD_NUMBER = 3;
  private java.lang.String targetLanguage_;
  /**
   * <code>string target_language = 3;</code>
   * @return The targetLanguage.
   */
  @java.lang.Override
  public java.lang.String getTargetLanguage() {
    return targetLanguage_;
  }
  /**
   * <code>string target_language = 3;</code>
   * @return The bytes for targetLanguage.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getTargetLanguageBytes() {
    return com.google.protobuf.ByteString.copyFromUtf8(targetLanguage_);
  }
  /**
   * <code>string target_language = 3;</code>
   * @param value The targetLanguage to set.
   */
  private void setTargetLanguage(
      java.lang.String value) {
    value.getClass();

    targetLanguage_ = value;
  }
  /**
   * <code>string target_language = 3;</code>
   */
  private void clearTargetLanguage() {

    targetLanguage_ = getDefaultInstance().getTargetLanguage();
  }
  /**
   * <code>string target_language = 3;</code>
   * @param value The bytes for targetLanguage to set.
   */
  private void setTargetLanguageBytes(
      com.google.protobuf.ByteString value) {
    checkByteStringIsUtf8(value);
    targetLanguage_ = value.toStringUtf8();

  }

  public static final int SPEAKER_ID_FIELD_NUMBER = 4;
  private java.lang.String speakerId_;
  /**
   * <code>string speaker_id = 4;</code>
   * @return The speakerId.
   */
  @java.lang.Override
  public java.lang.String getSpeakerId() {
    return speakerId_;
  }
  /**
   * <code>string speaker_id = 4;</code>
   * @return The bytes for speakerId.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getSpeakerIdBytes() {
    return com.google.protobuf.ByteString.copyFromUtf8(speakerId_);
  }
  /**
   * <code>string speaker_id = 4;</code>
   * @param value The speakerId to set.
   */
  private void setSpeakerId(
      java.lang.String value) {
    value.getClass();

    speakerId_ = value;
  }
  /**
   * <code>string speaker_id = 4;</code>
   */
  private void clearSpeakerId() {

    speakerId_ = getDefaultInstance().getSpeakerId();
  }
  /**
   * <code>string speaker_id = 4;</code>
   * @param value The bytes for speakerId to set.
   */
  private void setSpeakerIdBytes(
      com.google.protobuf.ByteString value) {
    checkByteStringIsUtf8(value);
    speakerId_ = value.toStringUtf8();

  }

  public static final int CORPUS_FIELD_NUMBER = 100;
  private data.speech.understanding.Corpus corpus_;
  /**
   * <code>Corpus corpus = 100;</code>
   */
  @java.lang.Override
  public boolean hasCorpus() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>Corpus corpus = 100;</code>
   */
  @java.lang.Override
  public data.speech.understanding.Corpus getCorpus() {
    return corpus_ == null ? data.speech.understanding.Corpus.getDefaultInstance() : corpus_;
  }
  /**
   * <code>Corpus corpus = 100;</code>
   */
  private void setCorpus(data.speech.understanding.Corpus value) {
    value.getClass();
  corpus_ = value;
    bitField0_ |= 0x00000001;
    }
  /**
   * <code>Corpus corpus = 100;</code>
   */
  private void mergeCorpus(data.speech.understanding.Corpus value) {
    value.getClass();
  if (corpus_ != null &&
        corpus_ != data.speech.understanding.Corpus.getDefaultInstance()) {
      corpus_ =
        data.speech.understanding.Corpus.newBuilder(corpus_).mergeFrom(value).buildPartial();
    } else {
      corpus_ = value;
    }
    bitField0_ |= 0x00000001;
  }
  /**
   * <code>Corpus corpus = 100;</code>
   */
  private void clearCorpus() {  corpus_ = null;
    bitField0_ = (bitField0_ & ~0x00000001);
  }

  public static data.speech.ast.ReqParams parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static data.speech.ast.ReqParams parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static data.speech.ast.ReqParams parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static data.speech.ast.ReqParams parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static data.speech.ast.ReqParams parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static data.speech.ast.ReqParams parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static data.speech.ast.ReqParams parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static data.speech.ast.ReqParams parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static data.speech.ast.ReqParams parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static data.speech.ast.ReqParams parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static data.speech.ast.ReqParams parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static data.speech.ast.ReqParams parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(data.speech.ast.ReqParams prototype) {
    return DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        data.speech.ast.ReqParams, Builder> implements
      data.speech.ast.ReqParamsOrBuilder {
    // Construct using data.speech.ast.ReqParams.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * <code>string mode = 1;</code>
     * @return The mode.
     */
    @java.lang.Override
    public java.lang.String getMode() {
      return instance.getMode();
    }
    /**
     * <code>string mode = 1;</code>
     * @return The bytes for mode.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getModeBytes() {
      return instance.getModeBytes();
    }
    /**
     * <code>string mode = 1;</code>
     * @param value The mode to set.
     * @return This builder for chaining.
     */
    public Builder setMode(
        java.lang.String value) {
      copyOnWrite();
      instance.setMode(value);
      return this;
    }
    /**
     * <code>string mode = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearMode() {
      copyOnWrite();
      instance.clearMode();
      return this;
    }
    /**
     * <code>string mode = 1;</code>
     * @param value The bytes for mode to set.
     * @return This builder for chaining.
     */
    public Builder setModeBytes(
        com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setModeBytes(value);
      return this;
    }

    /**
     * <code>string source_language = 2;</code>
     * @return The sourceLanguage.
     */
    @java.lang.Override
    public java.lang.String getSourceLanguage() {
      return instance.getSourceLanguage();
    }
    /**
     * <code>string source_language = 2;</code>
     * @return The bytes for sourceLanguage.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getSourceLanguageBytes() {
      return instance.getSourceLanguageBytes();
    }
    /**
     * <code>string source_language = 2;</code>
     * @param value The sourceLanguage to set.
     * @return This builder for chaining.
     */
    public Builder setSourceLanguage(
        java.lang.String value) {
      copyOnWrite();
      instance.setSourceLanguage(value);
      return this;
    }
    /**
     * <code>string source_language = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearSourceLanguage() {
      copyOnWrite();
      instance.clearSourceLanguage();
      return this;
    }
    /**
     * <code>string source_language = 2;</code>
     * @param value The bytes for sourceLanguage to set.
     * @return This builder for chaining.
     */
    public Builder setSourceLanguageBytes(
        com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setSourceLanguageBytes(value);
      return this;
    }

    /**
     * <code>string target_language = 3;</code>
     * @return The targetLanguage.
     */
    @java.lang.Override
    public java.lang.String getTargetLanguage() {
      return instance.getTargetLanguage();
    }
    /**
     * <code>string target_language = 3;</code>
     * @return The bytes for targetLanguage.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getTargetLanguageBytes() {
      return instance.getTargetLanguageBytes();
    }
    /**
     * <code>string target_language = 3;</code>
     * @param value The targetLanguage to set.
     * @return This builder for chaining.
     */
    public Builder setTargetLanguage(
        java.lang.String value) {
      copyOnWrite();
      instance.setTargetLanguage(value);
      return this;
    }
    /**
     * <code>string target_language = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearTargetLanguage() {
      copyOnWrite();
      instance.clearTargetLanguage();
      return this;
    }
    /**
     * <code>string target_language = 3;</code>
     * @param value The bytes for targetLanguage to set.
     * @return This builder for chaining.
     */
    public Builder setTargetLanguageBytes(
        com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setTargetLanguageBytes(value);
      return this;
    }

    /**
     * <code>string speaker_id = 4;</code>
     * @return The speakerId.
     */
    @java.lang.Override
    public java.lang.String getSpeakerId() {
      return instance.getSpeakerId();
    }
    /**
     * <code>string speaker_id = 4;</code>
     * @return The bytes for speakerId.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getSpeakerIdBytes() {
      return instance.getSpeakerIdBytes();
    }
    /**
     * <code>string speaker_id = 4;</code>
     * @param value The speakerId to set.
     * @return This builder for chaining.
     */
    public Builder setSpeakerId(
        java.lang.String value) {
      copyOnWrite();
      instance.setSpeakerId(value);
      return this;
    }
    /**
     * <code>string speaker_id = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearSpeakerId() {
      copyOnWrite();
      instance.clearSpeakerId();
      return this;
    }
    /**
     * <code>string speaker_id = 4;</code>
     * @param value The bytes for speakerId to set.
     * @return This builder for chaining.
     */
    public Builder setSpeakerIdBytes(
        com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setSpeakerIdBytes(value);
      return this;
    }

    /**
     * <code>Corpus corpus = 100;</code>
     */
    @java.lang.Override
    public boolean hasCorpus() {
      return instance.hasCorpus();
    }
    /**
     * <code>Corpus corpus = 100;</code>
     */
    @java.lang.Override
    public data.speech.understanding.Corpus getCorpus() {
      return instance.getCorpus();
    }
    /**
     * <code>Corpus corpus = 100;</code>
     */
    public Builder setCorpus(data.speech.understanding.Corpus value) {
      copyOnWrite();
      instance.setCorpus(value);
      return this;
      }
    /**
     * <code>Corpus corpus = 100;</code>
     */
    public Builder setCorpus(
        data.speech.understanding.Corpus.Builder builderForValue) {
      copyOnWrite();
      instance.setCorpus(builderForValue.build());
      return this;
    }
    /**
     * <code>Corpus corpus = 100;</code>
     */
    public Builder mergeCorpus(data.speech.understanding.Corpus value) {
      copyOnWrite();
      instance.mergeCorpus(value);
      return this;
    }
    /**
     * <code>Corpus corpus = 100;</code>
     */
    public Builder clearCorpus() {  copyOnWrite();
      instance.clearCorpus();
      return this;
    }
  }
  @java.lang.Override
  @SuppressWarnings({"unchecked", "fallthrough"})
  protected final java.lang.Object dynamicMethod(
      com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
      java.lang.Object arg0, java.lang.Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new data.speech.ast.ReqParams();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          java.lang.Object[] objects = new java.lang.Object[] {
            "bitField0_",
            "mode_",
            "sourceLanguage_",
            "targetLanguage_",
            "speakerId_",
            "corpus_",
          };
          java.lang.String info =
              "\u0000\u0005\u0000\u0001\u0001d\u0005\u0000\u0000\u0000\u0001\u0208\u0002\u0208" +
              "\u0003\u0208\u0004\u0208d\u1009\u0000";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<data.speech.ast.ReqParams> parser = PARSER;
        if (parser == null) {
          synchronized (data.speech.ast.ReqParams.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<data.speech.ast.ReqParams>(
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


  private static final data.speech.ast.ReqParams DEFAULT_INSTANCE;
  static {
    ReqParams defaultInstance = new ReqParams();
    // New instances are implicitly immutable so no need to make
    // immutable.
    DEFAULT_INSTANCE = defaultInstance;
    com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
      ReqParams.class, defaultInstance);
  }

  public static data.speech.ast.ReqParams getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<ReqParams> PARSER;

  public static com.google.protobuf.Parser<ReqParams> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
