package data.speech.ast;

/**
 * Read-only view shared by ReqParams and its Builder. Only corpus tracks presence, so use
 * hasCorpus; getCorpus never returns null and falls back to the default Corpus instance when
 * unset. The string fields have no presence check.
 */
public interface ReqParamsOrBuilder extends
    com.google.protobuf.MessageLiteOrBuilder {

  /**
   * <code>string mode = 1;</code>
   * @return The mode.
   */
  java.lang.String getMode();
  /**
   * <code>string mode = 1;</code>
   * @return The bytes for mode.
   */
  com.google.protobuf.ByteString
      getModeBytes();

  /**
   * <code>string source_language = 2;</code>
   * @return The sourceLanguage.
   */
  java.lang.String getSourceLanguage();
  /**
   * <code>string source_language = 2;</code>
   * @return The bytes for sourceLanguage.
   */
  com.google.protobuf.ByteString
      getSourceLanguageBytes();

  /**
   * <code>string target_language = 3;</code>
   * @return The targetLanguage.
   */
  java.lang.String getTargetLanguage();
  /**
   * <code>string target_language = 3;</code>
   * @return The bytes for targetLanguage.
   */
  com.google.protobuf.ByteString
      getTargetLanguageBytes();

  /**
   * <code>string speaker_id = 4;</code>
   * @return The speakerId.
   */
  java.lang.String getSpeakerId();
  /**
   * <code>string speaker_id = 4;</code>
   * @return The bytes for speakerId.
   */
  com.google.protobuf.ByteString
      getSpeakerIdBytes();

  /**
   * <code>Corpus corpus = 100;</code>
   */
  boolean hasCorpus();
  /**
   * <code>Corpus corpus = 100;</code>
   */
  data.speech.understanding.Corpus getCorpus();
}
