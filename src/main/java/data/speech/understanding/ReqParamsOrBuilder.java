package data.speech.understanding;


/**
 * Read side shared by ReqParams and its Builder.
 */
public interface ReqParamsOrBuilder extends com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>string model_name = 1;</code>
     */
    java.lang.String getModelName();

    /**
     * <code>string model_name = 1;</code>
     */
    com.google.protobuf.ByteString getModelNameBytes();

    /**
     * <code>string config_name = 2;</code>
     */
    java.lang.String getConfigName();

    /**
     * <code>string config_name = 2;</code>
     */
    com.google.protobuf.ByteString getConfigNameBytes();

    /**
     * <code>bool enable_vad = 3;</code>
     */
    boolean hasEnableVad();

    /**
     * <code>bool enable_vad = 3;</code>
     */
    boolean getEnableVad();

    /**
     * <code>bool enable_punc = 4;</code>
     */
    boolean hasEnablePunc();

    /**
     * <code>bool enable_punc = 4;</code>
     */
    boolean getEnablePunc();

    /**
     * <code>bool enable_itn = 5;</code>
     */
    boolean hasEnableItn();

    /**
     * <code>bool enable_itn = 5;</code>
     */
    boolean getEnableItn();

    /**
     * <code>bool enable_ddc = 6;</code>
     */
    boolean hasEnableDdc();

    /**
     * <code>bool enable_ddc = 6;</code>
     */
    boolean getEnableDdc();

    /**
     * <code>bool enable_resample = 7;</code>
     */
    boolean hasEnableResample();

    /**
     * <code>bool enable_resample = 7;</code>
     */
    boolean getEnableResample();

    /**
     * <code>bool vad_signal = 8;</code>
     */
    boolean hasVadSignal();

    /**
     * <code>bool vad_signal = 8;</code>
     */
    boolean getVadSignal();

    /**
     * <code>bool enable_translate = 9;</code>
     */
    boolean hasEnableTranslate();

    /**
     * <code>bool enable_translate = 9;</code>
     */
    boolean getEnableTranslate();

    /**
     * <code>bool disable_end_punc = 10;</code>
     */
    boolean hasDisableEndPunc();

    /**
     * <code>bool disable_end_punc = 10;</code>
     */
    boolean getDisableEndPunc();

    /**
     * <code>bool enable_speaker_info = 11;</code>
     */
    boolean hasEnableSpeakerInfo();

    /**
     * <code>bool enable_speaker_info = 11;</code>
     */
    boolean getEnableSpeakerInfo();

    /**
     * <code>bool enable_channel_split = 12;</code>
     */
    boolean hasEnableChannelSplit();

    /**
     * <code>bool enable_channel_split = 12;</code>
     */
    boolean getEnableChannelSplit();

    /**
     * <code>string app_lang = 13;</code>
     */
    java.lang.String getAppLang();

    /**
     * <code>string app_lang = 13;</code>
     */
    com.google.protobuf.ByteString getAppLangBytes();

    /**
     * <code>string country = 14;</code>
     */
    java.lang.String getCountry();

    /**
     * <code>string country = 14;</code>
     */
    com.google.protobuf.ByteString getCountryBytes();

    /**
     * <code>string audio_type = 15;</code>
     */
    java.lang.String getAudioType();

    /**
     * <code>string audio_type = 15;</code>
     */
    com.google.protobuf.ByteString getAudioTypeBytes();

    /**
     * <code>bool enable_lid = 16;</code>
     */
    boolean hasEnableLid();

    /**
     * <code>bool enable_lid = 16;</code>
     */
    boolean getEnableLid();

    /**
     * <code>int32 reco2act_num_spk = 17;</code>
     */
    int getReco2ActNumSpk();

    /**
     * <code>int32 reco2max_num_spk = 18;</code>
     */
    int getReco2MaxNumSpk();

    /**
     * <code>bool enable_interrupt = 19;</code>
     */
    boolean hasEnableInterrupt();

    /**
     * <code>bool enable_interrupt = 19;</code>
     */
    boolean getEnableInterrupt();

    /**
     * <code>bool vad_segment = 20;</code>
     */
    boolean hasVadSegment();

    /**
     * <code>bool vad_segment = 20;</code>
     */
    boolean getVadSegment();

    /**
     * <code>bool enable_ori_text = 21;</code>
     */
    boolean hasEnableOriText();

    /**
     * <code>bool enable_ori_text = 21;</code>
     */
    boolean getEnableOriText();

    /**
     * <code>bool enable_nonstream = 22;</code>
     */
    boolean hasEnableNonstream();

    /**
     * <code>bool enable_nonstream = 22;</code>
     */
    boolean getEnableNonstream();

    /**
     * <code>bool show_utterances = 31;</code>
     */
    boolean hasShowUtterances();

    /**
     * <code>bool show_utterances = 31;</code>
     */
    boolean getShowUtterances();

    /**
     * <code>bool show_words = 32;</code>
     */
    boolean hasShowWords();

    /**
     * <code>bool show_words = 32;</code>
     */
    boolean getShowWords();

    /**
     * <code>bool show_duration = 33;</code>
     */
    boolean hasShowDuration();

    /**
     * <code>bool show_duration = 33;</code>
     */
    boolean getShowDuration();

    /**
     * <code>bool show_language = 34;</code>
     */
    boolean hasShowLanguage();

    /**
     * <code>bool show_language = 34;</code>
     */
    boolean getShowLanguage();

    /**
     * <code>bool show_volume = 35;</code>
     */
    boolean hasShowVolume();

    /**
     * <code>bool show_volume = 35;</code>
     */
    boolean getShowVolume();

    /**
     * <code>bool show_volume_v = 362;</code>
     */
    boolean hasShowVolumeV();

    /**
     * <code>bool show_volume_v = 362;</code>
     */
    boolean getShowVolumeV();

    /**
     * <code>bool show_speech_rate = 37;</code>
     */
    boolean hasShowSpeechRate();

    /**
     * <code>bool show_speech_rate = 37;</code>
     */
    boolean getShowSpeechRate();

    /**
     * <code>bool show_prefetch = 38;</code>
     */
    boolean hasShowPrefetch();

    /**
     * <code>bool show_prefetch = 38;</code>
     */
    boolean getShowPrefetch();

    /**
     * <code>string result_type = 39;</code>
     */
    java.lang.String getResultType();

    /**
     * <code>string result_type = 39;</code>
     */
    com.google.protobuf.ByteString getResultTypeBytes();

    /**
     * <code>int32 start_silence_time = 61;</code>
     */
    int getStartSilenceTime();

    /**
     * <code>int32 end_silence_time = 62;</code>
     */
    int getEndSilenceTime();

    /**
     * <code>int32 vad_silence_time = 63;</code>
     */
    int getVadSilenceTime();

    /**
     * <code>int32 min_silence_time = 64;</code>
     */
    int getMinSilenceTime();

    /**
     * <code>string vad_mode = 65;</code>
     */
    java.lang.String getVadMode();

    /**
     * <code>string vad_mode = 65;</code>
     */
    com.google.protobuf.ByteString getVadModeBytes();

    /**
     * <code>int32 vad_segment_duration = 66;</code>
     */
    int getVadSegmentDuration();

    /**
     * <code>int32 end_window_size = 67;</code>
     */
    int getEndWindowSize();

    /**
     * <code>int32 force_to_speech_time = 68;</code>
     */
    int getForceToSpeechTime();

    /**
     * <code>Corpus corpus = 100;</code>
     */
    boolean hasCorpus();

    /**
     * <code>Corpus corpus = 100;</code>
     */
    Corpus getCorpus();

    /**
     * <code>AsrNotification notification = 101;</code>
     */
    boolean hasNotification();

    /**
     * <code>AsrNotification notification = 101;</code>
     */
    AsrNotification getNotification();

    /**
     * <code>string sensitive_words_filter = 102;</code>
     */
    java.lang.String getSensitiveWordsFilter();

    /**
     * <code>string sensitive_words_filter = 102;</code>
     */
    com.google.protobuf.ByteString getSensitiveWordsFilterBytes();
}
