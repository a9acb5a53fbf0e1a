package data.speech.ast;

/**
 * Read view shared by TranslateResponse and its Builder. Only responseMeta tracks presence, and
 * getResponseMeta returns the default instance when unset. Other unset fields read as zero, empty
 * or false, and getEvent maps unknown numbers to UNRECOGNIZED.
 */
public interface TranslateResponseOrBuilder extends
    com.google.protobuf.MessageLiteOrBuilder {

  /**
   * <pre>
   * 服务响应信息
   * </pre>
   */
  boolean hasResponseMeta();
  /**
   * <pre>
   * 服务响应信息
   * </pre>
   */
  data.speech.common.ResponseMeta getResponseMeta();

  /**
   * <pre>
   * 事件
   * </pre>
   */
  int getEventValue();
  /**
   * <pre>
   * 事件
   * </pre>
   */
  data.speech.event.Type getEvent();

  /**
   * <code>bytes data = 3;</code>
   */
  com.google.protobuf.ByteString getData();

  /**
   * <code>string text = 4;</code>
   */
  java.lang.String getText();
  /**
   * <code>string text = 4;</code>
   */
  com.google.protobuf.ByteString
      getTextBytes();

  /**
   * <pre>
   *开始时间
   * </pre>
   *
   * <code>int32 start_time = 5;</code>
   */
  int getStartTime();

  /**
   * <pre>
   *结束时间
   * </pre>
   *
   * <code>int32 end_time = 6;</code>
   */
  int getEndTime();

  /**
   * <pre>
   * 是否发生角色切换
   * </pre>
   *
   * <code>bool spk_chg = 7;</code>
   */
  boolean getSpkChg();

  /**
   * <pre>
   * 卡顿时长
   * 单位：ms
   * </pre>
   *
   * <code>int32 muted_duration_ms = 8;</code>
   */
  int getMutedDurationMs();
}
