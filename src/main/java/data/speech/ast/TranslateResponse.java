package data.speech.ast;

/**
 * <pre>
 * 翻译服务返回
 * </pre>
 */
public final class TranslateResponse extends
        com.google.protobuf.GeneratedMessageLite<
                TranslateResponse, TranslateResponse.Builder> implements
        TranslateResponseOrBuilder {
  private TranslateResponse() {
    data_ = com.google.protobuf.ByteString.EMPTY;
    text_ = "";
  }
  private int bitField0_;
  public static final int RESPONSE_META_FIELD_NUMBER = 1;
  private data.speech.common.ResponseMeta responseMeta_;
  /**
   * <pre>
   * 服务响应信息
   * </pre>
   */
  @java.lang.Override
  public boolean hasResponseMeta() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <pre>
   * 服务响应信息
   * </pre>
   */
  @java.lang.Override
  public data.speech.common.ResponseMeta getResponseMeta() {
    return responseMeta_ == null ? data.speech.common.ResponseMeta.getDefaultInstance() : responseMeta_;
  }
  /**
   * <pre>
   * 服务响应信息
   * </pre>
   */
  private void setResponseMeta(data.speech.common.ResponseMeta value) {
    value.getClass();
    responseMeta_ = value;
    bitField0_ |= 0x00000001;
    }
  /**
   * <pre>
   * 服务响应信息
   * </pre>
   */
  private void mergeResponseMeta(data.speech.common.ResponseMeta value) {
    value.getClass();
    if (responseMeta_ != null &&
        responseMeta_ != data.speech.common.ResponseMeta.getDefaultInstance()) {
      responseMeta_ =
        data.speech.common.ResponseMeta.newBuilder(responseMeta_).mergeFrom(value).buildPartial();
    } else {
      responseMeta_ = value;
    }
    bitField0_ |= 0x00000001;
  }
  /**
   * <pre>
   * 服务响应信息
   * </pre>
   */
  private void clearResponseMeta() {  responseMeta_ = null;
    bitField0_ = (bitField0_ & ~0x00000001);
  }

  public static final int EVENT_FIELD_NUMBER = 2;
  private int event_;
  /**
   * <pre>
   * 事件
   * </pre>
   */
  @java.lang.Override
  public int getEventValue() {
    return event_;
  }
  /**
   * <pre>
   * 事件
   * </pre>
   */
  @java.lang.Override
  public data.speech.event.Type getEvent() {
    data.speech.event.Type result = data.speech.event.Type.forNumber(event_);
    return result == null ? data.speech.event.Type.UNRECOGNIZED : result;
  }
  /**
   * <pre>
   * 事件
   * </pre>
   */
  private void setEventValue(int value) {
      event_ = value;
  }
  /**
   * <pre>
   * 事件
   * </pre>
   */
  private void setEvent(data.speech.event.Type value) {
    event_ = value.getNumber();
    
  }
  /**
   * <pre>
   * 事件
   * </pre>
   */
  private void clearEvent() {
    
    event_ = 0;
  }

  public static final int DATA_FIELD_NUMBER = 3;
  private com.google.protobuf.ByteString data_;
  /**
   * <code>bytes data = 3;</code>
   */
  @java.lang.Override
  public com.google.protobuf.ByteString getData() {
    return data_;
  }
  /**
   * <code>bytes data = 3;</code>
   */
  private void setData(com.google.protobuf.ByteString value) {
    value.getClass();
    data_ = value;
    
  }
  /**
   * <code>bytes data = 3;</code>
   */
  private void clearData() {
    
    data_ = getDefaultInstance().getData();
  }

  public static final int TEXT_FIELD_NUMBER = 4;
  private java.lang.String text_;
  /**
   * <code>string text = 4;</code>
   */
  @java.lang.Override
  public java.lang.String getText() {
    return text_;
  }
  /**
   * <code>string text = 4;</code>
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getTextBytes() {
    return com.google.protobuf.ByteString.copyFromUtf8(text_);
  }
  /**
   * <code>string text = 4;</code>
   */
  private void setText(
      java.lang.String value) {
    value.getClass();
    text_ = value;
    
  }
  /**
   * <code>string text = 4;</code>
   */
  private void clearText() {
    
    text_ = getDefaultInstance().getText();
  }
  /**
   * <code>string text = 4;</code>
   */
  private void setTextBytes(
      com.google.protobuf.ByteString value) {
    checkByteStringIsUtf8(value);
    text_ = value.toStringUtf8();
    
  }

  public static final int START_TIME_FIELD_NUMBER = 5;
  private int startTime_;
  /**
   * <pre>
   *开始时间
   * </pre>
   *
   * <code>int32 start_time = 5;</code>
   */
  @java.lang.Override
  public int getStartTime() {
    return startTime_;
  }
  /**
   * <pre>
   *开始时间
   * </pre>
   *
   * <code>int32 start_time = 5;</code>
   */
  private void setStartTime(int value) {
    
    startTime_ = value;
  }
  /**
   * <pre>
   *开始时间
   * </pre>
   *
   * <code>int32 start_time = 5;</code>
   */
  private void clearStartTime() {
    
    startTime_ = 0;
  }

  public static final int END_TIME_FIELD_NUMBER = 6;
  private int endTime_;
  /**
   * <pre>
   *结束时间
   * </pre>
   *
   * <code>int32 end_time = 6;</code>
   */
  @java.lang.Override
  public int getEndTime() {
    return endTime_;
  }
  /**
   * <pre>
   *结束时间
   * </pre>
   *
   * <code>int32 end_time = 6;</code>
   */
  private void setEndTime(int value) {
    
    endTime_ = value;
  }
  /**
   * <pre>
   *结束时间
   * </pre>
   *
   * <code>int32 end_time = 6;</code>
   */
  private void clearEndTime() {
    
    endTime_ = 0;
  }

  public static final int SPK_CHG_FIELD_NUMBER = 7;
  private boolean spkChg_;
  /**
   * <pre>
   * 是否发生角色切换
   * </pre>
   *
   * <code>bool spk_chg = 7;</code>
   */
  @java.lang.Override
  public boolean getSpkChg() {
    return spkChg_;
  }
  /**
   * <pre>
   * 是否发生角色切换
   * </pre>
   *
   * <code>bool spk_chg = 7;</code>
   */
  private void setSpkChg(boolean value) {
    
    spkChg_ = value;
  }
  /**
   * <pre>
   * 是否发生角色切换
   * </pre>
   *
   * <code>bool spk_chg = 7;</code>
   */
  private void clearSpkChg() {
    
    spkChg_ = false;
  }

  public static final int MUTED_DURATION_MS_FIELD_NUMBER = 8;
  private int mutedDurationMs_;
  /**
   * <pre>
   * 卡顿时长
   * 单位：ms
   * </pre>
   *
   * <code>int32 muted_duration_ms = 8;</code>
   */
  @java.lang.Override
  public int getMutedDurationMs() {
    return mutedDurationMs_;
  }
  /**
   * <pre>
   * 卡顿时长
   * 单位：ms
   * </pre>
   *
   * <code>int32 muted_duration_ms = 8;</code>
   */
  private void setMutedDurationMs(int value) {
    
    mutedDurationMs_ = value;
  }
  /**
   * <pre>
   * 卡顿时长
   * 单位：ms
   * </pre>
   *
   * <code>int32 muted_duration_ms = 8;</code>
   */
  private void clearMutedDurationMs() {
    
    mutedDurationMs_ = 0;
  }

  public static data.speech.ast.TranslateResponse parseFrom(
          java.nio.ByteBuffer data)
          throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static data.speech.ast.TranslateResponse parseFrom(
          java.nio.ByteBuffer data,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static data.speech.ast.TranslateResponse parseFrom(
          com.google.protobuf.ByteString data)
          throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static data.speech.ast.TranslateResponse parseFrom(
          com.google.protobuf.ByteString data,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static data.speech.ast.TranslateResponse parseFrom(byte[] data)
          throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static data.speech.ast.TranslateResponse parseFrom(
          byte[] data,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static data.speech.ast.TranslateResponse parseFrom(java.io.InputStream input)
          throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static data.speech.ast.TranslateResponse parseFrom(
          java.io.InputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static data.speech.ast.TranslateResponse parseDelimitedFrom(java.io.InputStream input)
          throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static data.speech.ast.TranslateResponse parseDelimitedFrom(
          java.io.InputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static data.speech.ast.TranslateResponse parseFrom(
          com.google.protobuf.CodedInputStream input)
          throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static data.speech.ast.TranslateResponse parseFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(data.speech.ast.TranslateResponse prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  /**
   * <pre>
   * 翻译服务返回
   * </pre>
   */
  public static final class Builder extends
          com.google.protobuf.GeneratedMessageLite.Builder<
                  data.speech.ast.TranslateResponse, Builder> implements
          data.speech.ast.TranslateResponseOrBuilder {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }

    /**
     * <pre>
     * 服务响应信息
     * </pre>
     */
    @java.lang.Override
    public boolean hasResponseMeta() {
      return instance.hasResponseMeta();
    }
    /**
     * <pre>
     * 服务响应信息
     * </pre>
     */
    @java.lang.Override
    public data.speech.common.ResponseMeta getResponseMeta() {
      return instance.getResponseMeta();
    }
    /**
     * <pre>
     * 服务响应信息
     * </pre>
     */
    public Builder setResponseMeta(data.speech.common.ResponseMeta value) {
      copyOnWrite();
      instance.setResponseMeta(value);
      return this;
      }
    /**
     * <pre>
     * 服务响应信息
     * </pre>
     */
    public Builder setResponseMeta(
            data.speech.common.ResponseMeta.Builder builderForValue) {
      copyOnWrite();
      instance.setResponseMeta(builderForValue.build());
      return this;
    }
    /**
     * <pre>
     * 服务响应信息
     * </pre>
     */
    public Builder mergeResponseMeta(data.speech.common.ResponseMeta value) {
      copyOnWrite();
      instance.mergeResponseMeta(value);
      return this;
    }
    /**
     * <pre>
     * 服务响应信息
     * </pre>
     */
    public Builder clearResponseMeta() {  copyOnWrite();
      instance.clearResponseMeta();
      return this;
    }

    /**
     * <pre>
     * 事件
     * </pre>
     */
    @java.lang.Override
    public int getEventValue() {
      return instance.getEventValue();
    }
    /**
     * <pre>
     * 事件
     * </pre>
     */
    public Builder setEventValue(int value) {
      copyOnWrite();
      instance.setEventValue(value);
      return this;
    }
    /**
     * <pre>
     * 事件
     * </pre>
     */
    @java.lang.Override
    public data.speech.event.Type getEvent() {
      return instance.getEvent();
    }
    /**
     * <pre>
     * 事件
     * </pre>
     */
    public Builder setEvent(data.speech.event.Type value) {
      copyOnWrite();
      instance.setEvent(value);
      return this;
    }
    /**
     * <pre>
     * 事件
     * </pre>
     */
    public Builder clearEvent() {
      copyOnWrite();
      instance.clearEvent();
      return this;
    }

    /**
     * <code>bytes data = 3;</code>
     */
    @java.lang.Override
    public com.google.protobuf.ByteString getData() {
      return instance.getData();
    }
    /**
     * <code>bytes data = 3;</code>
     */
    public Builder setData(com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setData(value);
      return this;
    }
    /**
     * <code>bytes data = 3;</code>
     */
    public Builder clearData() {
      copyOnWrite();
      instance.clearData();
      return this;
    }

    /**
     * <code>string text = 4;</code>
     */
    @java.lang.Override
    public java.lang.String getText() {
      return instance.getText();
    }
    /**
     * <code>string text = 4;</code>
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
    getTextBytes() {
      return instance.getTextBytes();
    }
    /**
     * <code>string text = 4;</code>
     */
    public Builder setText(
            java.lang.String value) {
      copyOnWrite();
      instance.setText(value);
      return this;
    }
    /**
     * <code>string text = 4;</code>
     */
    public Builder clearText() {
      copyOnWrite();
      instance.clearText();
      return this;
    }
    /**
     * <code>string text = 4;</code>
     */
    public Builder setTextBytes(
            com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setTextBytes(value);
      return this;
    }

    /**
     * <pre>
     *开始时间
     * </pre>
     *
     * <code>int32 start_time = 5;</code>
     */
    @java.lang.Override
    public int getStartTime() {
      return instance.getStartTime();
    }
    /**
     * <pre>
     *开始时间
     * </pre>
     *
     * <code>int32 start_time = 5;</code>
     */
    public Builder setStartTime(int value) {
      copyOnWrite();
      instance.setStartTime(value);
      return this;
    }
    /**
     * <pre>
     *开始时间
     * </pre>
     *
     * <code>int32 start_time = 5;</code>
     */
    public Builder clearStartTime() {
      copyOnWrite();
      instance.clearStartTime();
      return this;
    }

    /**
     * <pre>
     *结束时间
     * </pre>
     *
     * <code>int32 end_time = 6;</code>
     */
    @java.lang.Override
    public int getEndTime() {
      return instance.getEndTime();
    }
    /**
     * <pre>
     *结束时间
     * </pre>
     *
     * <code>int32 end_time = 6;</code>
     */
    public Builder setEndTime(int value) {
      copyOnWrite();
      instance.setEndTime(value);
      return this;
    }
    /**
     * <pre>
     *结束时间
     * </pre>
     *
     * <code>int32 end_time = 6;</code>
     */
    public Builder clearEndTime() {
      copyOnWrite();
      instance.clearEndTime();
      return this;
    }

    /**
     * <pre>
     * 是否发生角色切换
     * </pre>
     *
     * <code>bool spk_chg = 7;</code>
     */
    @java.lang.Override
    public boolean getSpkChg() {
      return instance.getSpkChg();
    }
    /**
     * <pre>
     * 是否发生角色切换
     * </pre>
     *
     * <code>bool spk_chg = 7;</code>
     */
    public Builder setSpkChg(boolean value) {
      copyOnWrite();
      instance.setSpkChg(value);
      return this;
    }
    /**
     * <pre>
     * 是否发生角色切换
     * </pre>
     *
     * <code>bool spk_chg = 7;</code>
     */
    public Builder clearSpkChg() {
      copyOnWrite();
      instance.clearSpkChg();
      return this;
    }

    /**
     * <pre>
     * 卡顿时长
     * 单位：ms
     * </pre>
     *
     * <code>int32 muted_duration_ms = 8;</code>
     */
    @java.lang.Override
    public int getMutedDurationMs() {
      return instance.getMutedDurationMs();
    }
    /**
     * <pre>
     * 卡顿时长
     * 单位：ms
     * </pre>
     *
     * <code>int32 muted_duration_ms = 8;</code>
     */
    public Builder setMutedDurationMs(int value) {
      copyOnWrite();
      instance.setMutedDurationMs(value);
      return this;
    }
    /**
     * <pre>
     * 卡顿时长
     * 单位：ms
     * </pre>
     *
     * <code>int32 muted_duration_ms = 8;</code>
     */
    public Builder clearMutedDurationMs() {
      copyOnWrite();
      instance.clearMutedDurationMs();
      return this;
    }
  }
  @java.lang.Override
  @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
  protected final java.lang.Object dynamicMethod(
          com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
          java.lang.Object arg0, java.lang.Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new data.speech.ast.TranslateResponse();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
        java.lang.Object[] objects = new java.lang.Object[] {
          "bitField0_",
          "responseMeta_",
          "event_",
          "data_",
          "text_",
          "startTime_",
          "endTime_",
          "spkChg_",
          "mutedDurationMs_",
        };
        java.lang.String info =
            "\u0000\b\u0000\u0001\u0001\b\b\u0000\u0000\u0000\u0001\u1009\u0000\u0002\f\u0003" +
                    "\n\u0004\u0208\u0005\u0004\u0006\u0004\u0007\u0007\b\u0004";
        return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<data.speech.ast.TranslateResponse> parser = PARSER;
        if (parser == null) {
          synchronized (data.speech.ast.TranslateResponse.class) {
            parser = PARSER;
            if (parser == null) {
              parser = new DefaultInstanceBasedParser<data.speech.ast.TranslateResponse>(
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


  private static final data.speech.ast.TranslateResponse DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new TranslateResponse();
    com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
      TranslateResponse.class, DEFAULT_INSTANCE);
  }

  public static data.speech.ast.TranslateResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<TranslateResponse> PARSER;

  public static com.google.protobuf.Parser<TranslateResponse> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
