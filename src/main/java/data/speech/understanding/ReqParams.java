package data.speech.understanding;

import com.google.protobuf.GeneratedMessageLite;

/**
 * Protobuf type {@code ReqParams}
 */
public final class ReqParams extends
        GeneratedMessageLite<ReqParams, ReqParams.Builder> implements
        ReqParamsOrBuilder {
    private ReqParams() {
        modelName_ = "";
        configName_ = "";
        appLang_ = "";
        country_ = "";
        audioType_ = "";
        resultType_ = "";
        vadMode_ = "";
        sensitiveWordsFilter_ = "";
    }

    private int bitField0_;
    public static final int MODEL_NAME_FIELD_NUMBER = 1;
    private java.lang.String modelName_;

    /**
     * <code>string model_name = 1;</code>
     *
     * @return The modelName.
     */
    @java.lang.Override
    public java.lang.String getModelName() {
        return modelName_;
    }

    /**
     * <code>string model_name = 1;</code>
     *
     * @return The bytes for modelName.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
    getModelNameBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(modelName_);
    }

    /**
     * <code>string model_name = 1;</code>
     *
     * @param value The modelName to set.
     */
    private void setModelName(
            java.lang.String value) {
        value.getClass();
        modelName_ = value;
    }

    /**
     * <code>string model_name = 1;</code>
     */
    private void clearModelName() {
        modelName_ = getDefaultInstance().getModelName();
    }

    /**
     * <code>string model_name = 1;</code>
     *
     * @param value The bytes for modelName to set.
     */
    private void setModelNameBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        modelName_ = value.toStringUtf8();
    }

    public static final int CONFIG_NAME_FIELD_NUMBER = 2;
    private java.lang.String configName_;

    /**
     * <code>string config_name = 2;</code>
     *
     * @return The configName.
     */
    @java.lang.Override
    public java.lang.String getConfigName() {
        return configName_;
    }

    /**
     * <code>string config_name = 2;</code>
     *
     * @return The bytes for configName.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
    getConfigNameBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(configName_);
    }

    /**
     * <code>string config_name = 2;</code>
     *
     * @param value The configName to set.
     */
    private void setConfigName(
            java.lang.String value) {
        value.getClass();
        configName_ = value;
    }

    /**
     * <code>string config_name = 2;</code>
     */
    private void clearConfigName() {
        configName_ = getDefaultInstance().getConfigName();
    }

    /**
     * <code>string config_name = 2;</code>
     *
     * @param value The bytes for configName to set.
     */
    private void setConfigNameBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        configName_ = value.toStringUtf8();
    }

    public static final int ENABLE_VAD_FIELD_NUMBER = 3;
    private boolean enableVad_;

    /**
     * <code>bool enable_vad = 3;</code>
     *
     * @return Whether the enableVad field is set.
     */
    @java.lang.Override
    public boolean hasEnableVad() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <code>bool enable_vad = 3;</code>
     *
     * @return The enableVad.
     */
    @java.lang.Override
    public boolean getEnableVad() {
        return enableVad_;
    }

    /**
     * <code>bool enable_vad = 3;</code>
     *
     * @param value The enableVad to set.
     */
    private void setEnableVad(boolean value) {
        bitField0_ |= 0x00000001;
        enableVad_ = value;
    }

    /**
     * <code>bool enable_vad = 3;</code>
     */
    private void clearEnableVad() {
        bitField0_ = (bitField0_ & ~0x00000001);
        enableVad_ = false;
    }

    public static final int ENABLE_PUNC_FIELD_NUMBER = 4;
    private boolean enablePunc_;

    /**
     * <code>bool enable_punc = 4;</code>
     *
     * @return Whether the enablePunc field is set.
     */
    @java.lang.Override
    public boolean hasEnablePunc() {
        return ((bitField0_ & 0x00000002) != 0);
    }

    /**
     * <code>bool enable_punc = 4;</code>
     *
     * @return The enablePunc.
     */
    @java.lang.Override
    public boolean getEnablePunc() {
        return enablePunc_;
    }

    /**
     * <code>bool enable_punc = 4;</code>
     *
     * @param value The enablePunc to set.
     */
    private void setEnablePunc(boolean value) {
        bitField0_ |= 0x00000002;
        enablePunc_ = value;
    }

    /**
     * <code>bool enable_punc = 4;</code>
     */
    private void clearEnablePunc() {
        bitField0_ = (bitField0_ & ~0x00000002);
        enablePunc_ = false;
    }

    public static final int ENABLE_ITN_FIELD_NUMBER = 5;
    private boolean enableItn_;

    /**
     * <code>bool enable_itn = 5;</code>
     *
     * @return Whether the enableItn field is set.
     */
    @java.lang.Override
    public boolean hasEnableItn() {
        return ((bitField0_ & 0x00000004) != 0);
    }

    /**
     * <code>bool enable_itn = 5;</code>
     *
     * @return The enableItn.
     */
    @java.lang.Override
    public boolean getEnableItn() {
        return enableItn_;
    }

    /**
     * <code>bool enable_itn = 5;</code>
     *
     * @param value The enableItn to set.
     */
    private void setEnableItn(boolean value) {
        bitField0_ |= 0x00000004;
        enableItn_ = value;
    }

    /**
     * <code>bool enable_itn = 5;</code>
     */
    private void clearEnableItn() {
        bitField0_ = (bitField0_ & ~0x00000004);
        enableItn_ = false;
    }

    public static final int ENABLE_DDC_FIELD_NUMBER = 6;
    private boolean enableDdc_;

    /**
     * <code>bool enable_ddc = 6;</code>
     *
     * @return Whether the enableDdc field is set.
     */
    @java.lang.Override
    public boolean hasEnableDdc() {
        return ((bitField0_ & 0x00000008) != 0);
    }

    /**
     * <code>bool enable_ddc = 6;</code>
     *
     * @return The enableDdc.
     */
    @java.lang.Override
    public boolean getEnableDdc() {
        return enableDdc_;
    }

    /**
     * <code>bool enable_ddc = 6;</code>
     *
     * @param value The enableDdc to set.
     */
    private void setEnableDdc(boolean value) {
        bitField0_ |= 0x00000008;
        enableDdc_ = value;
    }

    /**
     * <code>bool enable_ddc = 6;</code>
     */
    private void clearEnableDdc() {
        bitField0_ = (bitField0_ & ~0x00000008);
        enableDdc_ = false;
    }

    public static final int ENABLE_RESAMPLE_FIELD_NUMBER = 7;
    private boolean enableResample_;

    /**
     * <code>bool enable_resample = 7;</code>
     *
     * @return Whether the enableResample field is set.
     */
    @java.lang.Override
    public boolean hasEnableResample() {
        return ((bitField0_ & 0x00000010) != 0);
    }

    /**
     * <code>bool enable_resample = 7;</code>
     *
     * @return The enableResample.
     */
    @java.lang.Override
    public boolean getEnableResample() {
        return enableResample_;
    }

    /**
     * <code>bool enable_resample = 7;</code>
     *
     * @param value The enableResample to set.
     */
    private void setEnableResample(boolean value) {
        bitField0_ |= 0x00000010;
        enableResample_ = value;
    }

    /**
     * <code>bool enable_resample = 7;</code>
     */
    private void clearEnableResample() {
        bitField0_ = (bitField0_ & ~0x00000010);
        enableResample_ = false;
    }

    public static final int VAD_SIGNAL_FIELD_NUMBER = 8;
    private boolean vadSignal_;

    /**
     * <code>bool vad_signal = 8;</code>
     *
     * @return Whether the vadSignal field is set.
     */
    @java.lang.Override
    public boolean hasVadSignal() {
        return ((bitField0_ & 0x00000020) != 0);
    }

    /**
     * <code>bool vad_signal = 8;</code>
     *
     * @return The vadSignal.
     */
    @java.lang.Override
    public boolean getVadSignal() {
        return vadSignal_;
    }

    /**
     * <code>bool vad_signal = 8;</code>
     *
     * @param value The vadSignal to set.
     */
    private void setVadSignal(boolean value) {
        bitField0_ |= 0x00000020;
        vadSignal_ = value;
    }

    /**
     * <code>bool vad_signal = 8;</code>
     */
    private void clearVadSignal() {
        bitField0_ = (bitField0_ & ~0x00000020);
        vadSignal_ = false;
    }

    public static final int ENABLE_TRANSLATE_FIELD_NUMBER = 9;
    private boolean enableTranslate_;

    /**
     * <code>bool enable_translate = 9;</code>
     *
     * @return Whether the enableTranslate field is set.
     */
    @java.lang.Override
    public boolean hasEnableTranslate() {
        return ((bitField0_ & 0x00000040) != 0);
    }

    /**
     * <code>bool enable_translate = 9;</code>
     *
     * @return The enableTranslate.
     */
    @java.lang.Override
    public boolean getEnableTranslate() {
        return enableTranslate_;
    }

    /**
     * <code>bool enable_translate = 9;</code>
     *
     * @param value The enableTranslate to set.
     */
    private void setEnableTranslate(boolean value) {
        bitField0_ |= 0x00000040;
        enableTranslate_ = value;
    }

    /**
     * <code>bool enable_translate = 9;</code>
     */
    private void clearEnableTranslate() {
        bitField0_ = (bitField0_ & ~0x00000040);
        enableTranslate_ = false;
    }

    public static final int DISABLE_END_PUNC_FIELD_NUMBER = 10;
    private boolean disableEndPunc_;

    /**
     * <code>bool disable_end_punc = 10;</code>
     *
     * @return Whether the disableEndPunc field is set.
     */
    @java.lang.Override
    public boolean hasDisableEndPunc() {
        return ((bitField0_ & 0x00000080) != 0);
    }

    /**
     * <code>bool disable_end_punc = 10;</code>
     *
     * @return The disableEndPunc.
     */
    @java.lang.Override
    public boolean getDisableEndPunc() {
        return disableEndPunc_;
    }

    /**
     * <code>bool disable_end_punc = 10;</code>
     *
     * @param value The disableEndPunc to set.
     */
    private void setDisableEndPunc(boolean value) {
        bitField0_ |= 0x00000080;
        disableEndPunc_ = value;
    }

    /**
     * <code>bool disable_end_punc = 10;</code>
     */
    private void clearDisableEndPunc() {
        bitField0_ = (bitField0_ & ~0x00000080);
        disableEndPunc_ = false;
    }

    public static final int ENABLE_SPEAKER_INFO_FIELD_NUMBER = 11;
    private boolean enableSpeakerInfo_;

    /**
     * <code>bool enable_speaker_info = 11;</code>
     *
     * @return Whether the enableSpeakerInfo field is set.
     */
    @java.lang.Override
    public boolean hasEnableSpeakerInfo() {
        return ((bitField0_ & 0x00000100) != 0);
    }

    /**
     * <code>bool enable_speaker_info = 11;</code>
     *
     * @return The enableSpeakerInfo.
     */
    @java.lang.Override
    public boolean getEnableSpeakerInfo() {
        return enableSpeakerInfo_;
    }

    /**
     * <code>bool enable_speaker_info = 11;</code>
     *
     * @param value The enableSpeakerInfo to set.
     */
    private void setEnableSpeakerInfo(boolean value) {
        bitField0_ |= 0x00000100;
        enableSpeakerInfo_ = value;
    }

    /**
     * <code>bool enable_speaker_info = 11;</code>
     */
    private void clearEnableSpeakerInfo() {
        bitField0_ = (bitField0_ & ~0x00000100);
        enableSpeakerInfo_ = false;
    }

    public static final int ENABLE_CHANNEL_SPLIT_FIELD_NUMBER = 12;
    private boolean enableChannelSplit_;

    /**
     * <code>bool enable_channel_split = 12;</code>
     *
     * @return Whether the enableChannelSplit field is set.
     */
    @java.lang.Override
    public boolean hasEnableChannelSplit() {
        return ((bitField0_ & 0x00000200) != 0);
    }

    /**
     * <code>bool enable_channel_split = 12;</code>
     *
     * @return The enableChannelSplit.
     */
    @java.lang.Override
    public boolean getEnableChannelSplit() {
        return enableChannelSplit_;
    }

    /**
     * <code>bool enable_channel_split = 12;</code>
     *
     * @param value The enableChannelSplit to set.
     */
    private void setEnableChannelSplit(boolean value) {
        bitField0_ |= 0x00000200;
        enableChannelSplit_ = value;
    }

    /**
     * <code>bool enable_channel_split = 12;</code>
     */
    private void clearEnableChannelSplit() {
        bitField0_ = (bitField0_ & ~0x00000200);
        enableChannelSplit_ = false;
    }

    public static final int APP_LANG_FIELD_NUMBER = 13;
    private java.lang.String appLang_;

    /**
     * <code>string app_lang = 13;</code>
     *
     * @return The appLang.
     */
    @java.lang.Override
    public java.lang.String getAppLang() {
        return appLang_;
    }

    /**
     * <code>string app_lang = 13;</code>
     *
     * @return The bytes for appLang.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
    getAppLangBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(appLang_);
    }

    /**
     * <code>string app_lang = 13;</code>
     *
     * @param value The appLang to set.
     */
    private void setAppLang(
            java.lang.String value) {
        value.getClass();
        appLang_ = value;
    }

    /**
     * <code>string app_lang = 13;</code>
     */
    private void clearAppLang() {
        appLang_ = getDefaultInstance().getAppLang();
    }

    /**
     * <code>string app_lang = 13;</code>
     *
     * @param value The bytes for appLang to set.
     */
    private void setAppLangBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        appLang_ = value.toStringUtf8();
    }

    public static final int COUNTRY_FIELD_NUMBER = 14;
    private java.lang.String country_;

    /**
     * <code>string country = 14;</code>
     *
     * @return The country.
     */
    @java.lang.Override
    public java.lang.String getCountry() {
        return country_;
    }

    /**
     * <code>string country = 14;</code>
     *
     * @return The bytes for country.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
    getCountryBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(country_);
    }

    /**
     * <code>string country = 14;</code>
     *
     * @param value The country to set.
     */
    private void setCountry(
            java.lang.String value) {
        value.getClass();
        country_ = value;
    }

    /**
     * <code>string country = 14;</code>
     */
    private void clearCountry() {
        country_ = getDefaultInstance().getCountry();
    }

    /**
     * <code>string country = 14;</code>
     *
     * @param value The bytes for country to set.
     */
    private void setCountryBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        country_ = value.toStringUtf8();
    }

    public static final int AUDIO_TYPE_FIELD_NUMBER = 15;
    private java.lang.String audioType_;

    /**
     * <code>string audio_type = 15;</code>
     *
     * @return The audioType.
     */
    @java.lang.Override
    public java.lang.String getAudioType() {
        return audioType_;
    }

    /**
     * <code>string audio_type = 15;</code>
     *
     * @return The bytes for audioType.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
    getAudioTypeBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(audioType_);
    }

    /**
     * <code>string audio_type = 15;</code>
     *
     * @param value The audioType to set.
     */
    private void setAudioType(
            java.lang.String value) {
        value.getClass();
        audioType_ = value;
    }

    /**
     * <code>string audio_type = 15;</code>
     */
    private void clearAudioType() {
        audioType_ = getDefaultInstance().getAudioType();
    }

    /**
     * <code>string audio_type = 15;</code>
     *
     * @param value The bytes for audioType to set.
     */
    private void setAudioTypeBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        audioType_ = value.toStringUtf8();
    }

    public static final int ENABLE_LID_FIELD_NUMBER = 16;
    private boolean enableLid_;

    /**
     * <code>bool enable_lid = 16;</code>
     *
     * @return Whether the enableLid field is set.
     */
    @java.lang.Override
    public boolean hasEnableLid() {
        return ((bitField0_ & 0x00000400) != 0);
    }

    /**
     * <code>bool enable_lid = 16;</code>
     *
     * @return The enableLid.
     */
    @java.lang.Override
    public boolean getEnableLid() {
        return enableLid_;
    }

    /**
     * <code>bool enable_lid = 16;</code>
     *
     * @param value The enableLid to set.
     */
    private void setEnableLid(boolean value) {
        bitField0_ |= 0x00000400;
        enableLid_ = value;
    }

    /**
     * <code>bool enable_lid = 16;</code>
     */
    private void clearEnableLid() {
        bitField0_ = (bitField0_ & ~0x00000400);
        enableLid_ = false;
    }

    public static final int RECO2ACT_NUM_SPK_FIELD_NUMBER = 17;
    private int reco2ActNumSpk_;

    /**
     * <code>int32 reco2act_num_spk = 17;</code>
     *
     * @return The reco2ActNumSpk.
     */
    @java.lang.Override
    public int getReco2ActNumSpk() {
        return reco2ActNumSpk_;
    }

    /**
     * <code>int32 reco2act_num_spk = 17;</code>
     *
     * @param value The reco2ActNumSpk to set.
     */
    private void setReco2ActNumSpk(int value) {

        reco2ActNumSpk_ = value;
    }

    /**
     * <code>int32 reco2act_num_spk = 17;</code>
     */
    private void clearReco2ActNumSpk() {

        reco2ActNumSpk_ = 0;
    }

    public static final int RECO2MAX_NUM_SPK_FIELD_NUMBER = 18;
    private int reco2MaxNumSpk_;

    /**
     * <code>int32 reco2max_num_spk = 18;</code>
     *
     * @return The reco2MaxNumSpk.
     */
    @java.lang.Override
    public int getReco2MaxNumSpk() {
        return reco2MaxNumSpk_;
    }

    /**
     * <code>int32 reco2max_num_spk = 18;</code>
     *
     * @param value The reco2MaxNumSpk to set.
     */
    private void setReco2MaxNumSpk(int value) {

        reco2MaxNumSpk_ = value;
    }

    /**
     * <code>int32 reco2max_num_spk = 18;</code>
     */
    private void clearReco2MaxNumSpk() {

        reco2MaxNumSpk_ = 0;
    }

    public static final int ENABLE_INTERRUPT_FIELD_NUMBER = 19;
    private boolean enableInterrupt_;

    /**
     * <code>bool enable_interrupt = 19;</code>
     *
     * @return Whether the enableInterrupt field is set.
     */
    @java.lang.Override
    public boolean hasEnableInterrupt() {
        return ((bitField0_ & 0x00000800) != 0);
    }

    /**
     * <code>bool enable_interrupt = 19;</code>
     *
     * @return The enableInterrupt.
     */
    @java.lang.Override
    public boolean getEnableInterrupt() {
        return enableInterrupt_;
    }

    /**
     * <code>bool enable_interrupt = 19;</code>
     *
     * @param value The enableInterrupt to set.
     */
    private void setEnableInterrupt(boolean value) {
        bitField0_ |= 0x00000800;
        enableInterrupt_ = value;
    }

    /**
     * <code>bool enable_interrupt = 19;</code>
     */
    private void clearEnableInterrupt() {
        bitField0_ = (bitField0_ & ~0x00000800);
        enableInterrupt_ = false;
    }

    public static final int VAD_SEGMENT_FIELD_NUMBER = 20;
    private boolean vadSegment_;

    /**
     * <code>bool vad_segment = 20;</code>
     *
     * @return Whether the vadSegment field is set.
     */
    @java.lang.Override
    public boolean hasVadSegment() {
        return ((bitField0_ & 0x00001000) != 0);
    }

    /**
     * <code>bool vad_segment = 20;</code>
     *
     * @return The vadSegment.
     */
    @java.lang.Override
    public boolean getVadSegment() {
        return vadSegment_;
    }

    /**
     * <code>bool vad_segment = 20;</code>
     *
     * @param value The vadSegment to set.
     */
    private void setVadSegment(boolean value) {
        bitField0_ |= 0x00001000;
        vadSegment_ = value;
    }

    /**
     * <code>bool vad_segment = 20;</code>
     */
    private void clearVadSegment() {
        bitField0_ = (bitField0_ & ~0x00001000);
        vadSegment_ = false;
    }

    public static final int ENABLE_ORI_TEXT_FIELD_NUMBER = 21;
    private boolean enableOriText_;

    /**
     * <code>bool enable_ori_text = 21;</code>
     *
     * @return Whether the enableOriText field is set.
     */
    @java.lang.Override
    public boolean hasEnableOriText() {
        return ((bitField0_ & 0x00002000) != 0);
    }

    /**
     * <code>bool enable_ori_text = 21;</code>
     *
     * @return The enableOriText.
     */
    @java.lang.Override
    public boolean getEnableOriText() {
        return enableOriText_;
    }

    /**
     * <code>bool enable_ori_text = 21;</code>
     *
     * @param value The enableOriText to set.
     */
    private void setEnableOriText(boolean value) {
        bitField0_ |= 0x00002000;
        enableOriText_ = value;
    }

    /**
     * <code>bool enable_ori_text = 21;</code>
     */
    private void clearEnableOriText() {
        bitField0_ = (bitField0_ & ~0x00002000);
        enableOriText_ = false;
    }

    public static final int ENABLE_NONSTREAM_FIELD_NUMBER = 22;
    private boolean enableNonstream_;

    /**
     * <code>bool enable_nonstream = 22;</code>
     *
     * @return Whether the enableNonstream field is set.
     */
    @java.lang.Override
    public boolean hasEnableNonstream() {
        return ((bitField0_ & 0x00004000) != 0);
    }

    /**
     * <code>bool enable_nonstream = 22;</code>
     *
     * @return The enableNonstream.
     */
    @java.lang.Override
    public boolean getEnableNonstream() {
        return enableNonstream_;
    }

    /**
     * <code>bool enable_nonstream = 22;</code>
     *
     * @param value The enableNonstream to set.
     */
    private void setEnableNonstream(boolean value) {
        bitField0_ |= 0x00004000;
        enableNonstream_ = value;
    }

    /**
     * <code>bool enable_nonstream = 22;</code>
     */
    private void clearEnableNonstream() {
        bitField0_ = (bitField0_ & ~0x00004000);
        enableNonstream_ = false;
    }

    public static final int SHOW_UTTERANCES_FIELD_NUMBER = 31;
    private boolean showUtterances_;

    /**
     * <code>bool show_utterances = 31;</code>
     *
     * @return Whether the showUtterances field is set.
     */
    @java.lang.Override
    public boolean hasShowUtterances() {
        return ((bitField0_ & 0x00008000) != 0);
    }

    /**
     * <code>bool show_utterances = 31;</code>
     *
     * @return The showUtterances.
     */
    @java.lang.Override
    public boolean getShowUtterances() {
        return showUtterances_;
    }

    /**
     * <code>bool show_utterances = 31;</code>
     *
     * @param value The showUtterances to set.
     */
    private void setShowUtterances(boolean value) {
        bitField0_ |= 0x00008000;
        showUtterances_ = value;
    }

    /**
     * <code>bool show_utterances = 31;</code>
     */
    private void clearShowUtterances() {
        bitField0_ = (bitField0_ & ~0x00008000);
        showUtterances_ = false;
    }

    public static final int SHOW_WORDS_FIELD_NUMBER = 32;
    private boolean showWords_;

    /**
     * <code>bool show_words = 32;</code>
     *
     * @return Whether the showWords field is set.
     */
    @java.lang.Override
    public boolean hasShowWords() {
        return ((bitField0_ & 0x00010000) != 0);
    }

    /**
     * <code>bool show_words = 32;</code>
     *
     * @return The showWords.
     */
    @java.lang.Override
    public boolean getShowWords() {
        return showWords_;
    }

    /**
     * <code>bool show_words = 32;</code>
     *
     * @param value The showWords to set.
     */
    private void setShowWords(boolean value) {
        bitField0_ |= 0x00010000;
        showWords_ = value;
    }

    /**
     * <code>bool show_words = 32;</code>
     */
    private void clearShowWords() {
        bitField0_ = (bitField0_ & ~0x00010000);
        showWords_ = false;
    }

    public static final int SHOW_DURATION_FIELD_NUMBER = 33;
    private boolean showDuration_;

    /**
     * <code>bool show_duration = 33;</code>
     *
     * @return Whether the showDuration field is set.
     */
    @java.lang.Override
    public boolean hasShowDuration() {
        return ((bitField0_ & 0x00020000) != 0);
    }

    /**
     * <code>bool show_duration = 33;</code>
     *
     * @return The showDuration.
     */
    @java.lang.Override
    public boolean getShowDuration() {
        return showDuration_;
    }

    /**
     * <code>bool show_duration = 33;</code>
     *
     * @param value The showDuration to set.
     */
    private void setShowDuration(boolean value) {
        bitField0_ |= 0x00020000;
        showDuration_ = value;
    }

    /**
     * <code>bool show_duration = 33;</code>
     */
    private void clearShowDuration() {
        bitField0_ = (bitField0_ & ~0x00020000);
        showDuration_ = false;
    }

    public static final int SHOW_LANGUAGE_FIELD_NUMBER = 34;
    private boolean showLanguage_;

    /**
     * <code>bool show_language = 34;</code>
     *
     * @return Whether the showLanguage field is set.
     */
    @java.lang.Override
    public boolean hasShowLanguage() {
        return ((bitField0_ & 0x00040000) != 0);
    }

    /**
     * <code>bool show_language = 34;</code>
     *
     * @return The showLanguage.
     */
    @java.lang.Override
    public boolean getShowLanguage() {
        return showLanguage_;
    }

    /**
     * <code>bool show_language = 34;</code>
     *
     * @param value The showLanguage to set.
     */
    private void setShowLanguage(boolean value) {
        bitField0_ |= 0x00040000;
        showLanguage_ = value;
    }

    /**
     * <code>bool show_language = 34;</code>
     */
    private void clearShowLanguage() {
        bitField0_ = (bitField0_ & ~0x00040000);
        showLanguage_ = false;
    }

    public static final int SHOW_VOLUME_FIELD_NUMBER = 35;
    private boolean showVolume_;

    /**
     * <code>bool show_volume = 35;</code>
     *
     * @return Whether the showVolume field is set.
     */
    @java.lang.Override
    public boolean hasShowVolume() {
        return ((bitField0_ & 0x00080000) != 0);
    }

    /**
     * <code>bool show_volume = 35;</code>
     *
     * @return The showVolume.
     */
    @java.lang.Override
    public boolean getShowVolume() {
        return showVolume_;
    }

    /**
     * <code>bool show_volume = 35;</code>
     *
     * @param value The showVolume to set.
     */
    private void setShowVolume(boolean value) {
        bitField0_ |= 0x00080000;
        showVolume_ = value;
    }

    /**
     * <code>bool show_volume = 35;</code>
     */
    private void clearShowVolume() {
        bitField0_ = (bitField0_ & ~0x00080000);
        showVolume_ = false;
    }

    public static final int SHOW_VOLUME_V_FIELD_NUMBER = 362;
    private boolean showVolumeV_;

    /**
     * <code>bool show_volume_v = 362;</code>
     *
     * @return Whether the showVolumeV field is set.
     */
    @java.lang.Override
    public boolean hasShowVolumeV() {
        return ((bitField0_ & 0x00100000) != 0);
    }

    /**
     * <code>bool show_volume_v = 362;</code>
     *
     * @return The showVolumeV.
     */
    @java.lang.Override
    public boolean getShowVolumeV() {
        return showVolumeV_;
    }

    /**
     * <code>bool show_volume_v = 362;</code>
     *
     * @param value The showVolumeV to set.
     */
    private void setShowVolumeV(boolean value) {
        bitField0_ |= 0x00100000;
        showVolumeV_ = value;
    }

    /**
     * <code>bool show_volume_v = 362;</code>
     */
    private void clearShowVolumeV() {
        bitField0_ = (bitField0_ & ~0x00100000);
        showVolumeV_ = false;
    }

    public static final int SHOW_SPEECH_RATE_FIELD_NUMBER = 37;
    private boolean showSpeechRate_;

    /**
     * <code>bool show_speech_rate = 37;</code>
     *
     * @return Whether the showSpeechRate field is set.
     */
    @java.lang.Override
    public boolean hasShowSpeechRate() {
        return ((bitField0_ & 0x00200000) != 0);
    }

    /**
     * <code>bool show_speech_rate = 37;</code>
     *
     * @return The showSpeechRate.
     */
    @java.lang.Override
    public boolean getShowSpeechRate() {
        return showSpeechRate_;
    }

    /**
     * <code>bool show_speech_rate = 37;</code>
     *
     * @param value The showSpeechRate to set.
     */
    private void setShowSpeechRate(boolean value) {
        bitField0_ |= 0x00200000;
        showSpeechRate_ = value;
    }

    /**
     * <code>bool show_speech_rate = 37;</code>
     */
    private void clearShowSpeechRate() {
        bitField0_ = (bitField0_ & ~0x00200000);
        showSpeechRate_ = false;
    }

    public static final int SHOW_PREFETCH_FIELD_NUMBER = 38;
    private boolean showPrefetch_;

    /**
     * <code>bool show_prefetch = 38;</code>
     *
     * @return Whether the showPrefetch field is set.
     */
    @java.lang.Override
    public boolean hasShowPrefetch() {
        return ((bitField0_ & 0x00400000) != 0);
    }

    /**
     * <code>bool show_prefetch = 38;</code>
     *
     * @return The showPrefetch.
     */
    @java.lang.Override
    public boolean getShowPrefetch() {
        return showPrefetch_;
    }

    /**
     * <code>bool show_prefetch = 38;</code>
     *
     * @param value The showPrefetch to set.
     */
    private void setShowPrefetch(boolean value) {
        bitField0_ |= 0x00400000;
        showPrefetch_ = value;
    }

    /**
     * <code>bool show_prefetch = 38;</code>
     */
    private void clearShowPrefetch() {
        bitField0_ = (bitField0_ & ~0x00400000);
        showPrefetch_ = false;
    }

    public static final int RESULT_TYPE_FIELD_NUMBER = 39;
    private java.lang.String resultType_;

    /**
     * <code>string result_type = 39;</code>
     *
     * @return The resultType.
     */
    @java.lang.Override
    public java.lang.String getResultType() {
        return resultType_;
    }

    /**
     * <code>string result_type = 39;</code>
     *
     * @return The bytes for resultType.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
    getResultTypeBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(resultType_);
    }

    /**
     * <code>string result_type = 39;</code>
     *
     * @param value The resultType to set.
     */
    private void setResultType(
            java.lang.String value) {
        value.getClass();
        resultType_ = value;
    }

    /**
     * <code>string result_type = 39;</code>
     */
    private void clearResultType() {
        resultType_ = getDefaultInstance().getResultType();
    }

    /**
     * <code>string result_type = 39;</code>
     *
     * @param value The bytes for resultType to set.
     */
    private void setResultTypeBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        resultType_ = value.toStringUtf8();
    }

    public static final int START_SILENCE_TIME_FIELD_NUMBER = 61;
    private int startSilenceTime_;

    /**
     * <code>int32 start_silence_time = 61;</code>
     *
     * @return The startSilenceTime.
     */
    @java.lang.Override
    public int getStartSilenceTime() {
        return startSilenceTime_;
    }

    /**
     * <code>int32 start_silence_time = 61;</code>
     *
     * @param value The startSilenceTime to set.
     */
    private void setStartSilenceTime(int value) {

        startSilenceTime_ = value;
    }

    /**
     * <code>int32 start_silence_time = 61;</code>
     */
    private void clearStartSilenceTime() {

        startSilenceTime_ = 0;
    }

    public static final int END_SILENCE_TIME_FIELD_NUMBER = 62;
    private int endSilenceTime_;

    /**
     * <code>int32 end_silence_time = 62;</code>
     *
     * @return The endSilenceTime.
     */
    @java.lang.Override
    public int getEndSilenceTime() {
        return endSilenceTime_;
    }

    /**
     * <code>int32 end_silence_time = 62;</code>
     *
     * @param value The endSilenceTime to set.
     */
    private void setEndSilenceTime(int value) {

        endSilenceTime_ = value;
    }

    /**
     * <code>int32 end_silence_time = 62;</code>
     */
    private void clearEndSilenceTime() {

        endSilenceTime_ = 0;
    }

    public static final int VAD_SILENCE_TIME_FIELD_NUMBER = 63;
    private int vadSilenceTime_;

    /**
     * <code>int32 vad_silence_time = 63;</code>
     *
     * @return The vadSilenceTime.
     */
    @java.lang.Override
    public int getVadSilenceTime() {
        return vadSilenceTime_;
    }

    /**
     * <code>int32 vad_silence_time = 63;</code>
     *
     * @param value The vadSilenceTime to set.
     */
    private void setVadSilenceTime(int value) {

        vadSilenceTime_ = value;
    }

    /**
     * <code>int32 vad_silence_time = 63;</code>
     */
    private void clearVadSilenceTime() {

        vadSilenceTime_ = 0;
    }

    public static final int MIN_SILENCE_TIME_FIELD_NUMBER = 64;
    private int minSilenceTime_;

    /**
     * <code>int32 min_silence_time = 64;</code>
     *
     * @return The minSilenceTime.
     */
    @java.lang.Override
    public int getMinSilenceTime() {
        return minSilenceTime_;
    }

    /**
     * <code>int32 min_silence_time = 64;</code>
     *
     * @param value The minSilenceTime to set.
     */
    private void setMinSilenceTime(int value) {

        minSilenceTime_ = value;
    }

    /**
     * <code>int32 min_silence_time = 64;</code>
     */
    private void clearMinSilenceTime() {

        minSilenceTime_ = 0;
    }

    public static final int VAD_MODE_FIELD_NUMBER = 65;
    private java.lang.String vadMode_;

    /**
     * <code>string vad_mode = 65;</code>
     *
     * @return The vadMode.
     */
    @java.lang.Override
    public java.lang.String getVadMode() {
        return vadMode_;
    }

    /**
     * <code>string vad_mode = 65;</code>
     *
     * @return The bytes for vadMode.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
    getVadModeBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(vadMode_);
    }

    /**
     * <code>string vad_mode = 65;</code>
     *
     * @param value The vadMode to set.
     */
    private void setVadMode(
            java.lang.String value) {
        value.getClass();
        vadMode_ = value;
    }

    /**
     * <code>string vad_mode = 65;</code>
     */
    private void clearVadMode() {
        vadMode_ = getDefaultInstance().getVadMode();
    }

    /**
     * <code>string vad_mode = 65;</code>
     *
     * @param value The bytes for vadMode to set.
     */
    private void setVadModeBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        vadMode_ = value.toStringUtf8();
    }

    public static final int VAD_SEGMENT_DURATION_FIELD_NUMBER = 66;
    private int vadSegmentDuration_;

    /**
     * <code>int32 vad_segment_duration = 66;</code>
     *
     * @return The vadSegmentDuration.
     */
    @java.lang.Override
    public int getVadSegmentDuration() {
        return vadSegmentDuration_;
    }

    /**
     * <code>int32 vad_segment_duration = 66;</code>
     *
     * @param value The vadSegmentDuration to set.
     */
    private void setVadSegmentDuration(int value) {

        vadSegmentDuration_ = value;
    }

    /**
     * <code>int32 vad_segment_duration = 66;</code>
     */
    private void clearVadSegmentDuration() {

        vadSegmentDuration_ = 0;
    }

    public static final int END_WINDOW_SIZE_FIELD_NUMBER = 67;
    private int endWindowSize_;

    /**
     * <code>int32 end_window_size = 67;</code>
     *
     * @return The endWindowSize.
     */
    @java.lang.Override
    public int getEndWindowSize() {
        return endWindowSize_;
    }

    /**
     * <code>int32 end_window_size = 67;</code>
     *
     * @param value The endWindowSize to set.
     */
    private void setEndWindowSize(int value) {

        endWindowSize_ = value;
    }

    /**
     * <code>int32 end_window_size = 67;</code>
     */
    private void clearEndWindowSize() {

        endWindowSize_ = 0;
    }

    public static final int FORCE_TO_SPEECH_TIME_FIELD_NUMBER = 68;
    private int forceToSpeechTime_;

    /**
     * <code>int32 force_to_speech_time = 68;</code>
     *
     * @return The forceToSpeechTime.
     */
    @java.lang.Override
    public int getForceToSpeechTime() {
        return forceToSpeechTime_;
    }

    /**
     * <code>int32 force_to_speech_time = 68;</code>
     *
     * @param value The forceToSpeechTime to set.
     */
    private void setForceToSpeechTime(int value) {

        forceToSpeechTime_ = value;
    }

    /**
     * <code>int32 force_to_speech_time = 68;</code>
     */
    private void clearForceToSpeechTime() {

        forceToSpeechTime_ = 0;
    }

    public static final int CORPUS_FIELD_NUMBER = 100;
    private Corpus corpus_;

    /**
     * <code>Corpus corpus = 100;</code>
     */
    @java.lang.Override
    public boolean hasCorpus() {
        return ((bitField0_ & 0x00800000) != 0);
    }

    /**
     * <code>Corpus corpus = 100;</code>
     */
    @java.lang.Override
    public Corpus getCorpus() {
        return corpus_ == null ? Corpus.getDefaultInstance() : corpus_;
    }

    /**
     * <code>Corpus corpus = 100;</code>
     */
    private void setCorpus(Corpus value) {
        value.getClass();
        corpus_ = value;
        bitField0_ |= 0x00800000;
    }

    /**
     * <code>Corpus corpus = 100;</code>
     */
    @SuppressWarnings("ReferenceEquality")
    private void mergeCorpus(Corpus value) {
        value.getClass();
        if (corpus_ != null &&
                corpus_ != Corpus.getDefaultInstance()) {
            corpus_ =
                    Corpus.newBuilder(corpus_).mergeFrom(value).buildPartial();
        } else {
            corpus_ = value;
        }
        bitField0_ |= 0x00800000;
    }

    /**
     * <code>Corpus corpus = 100;</code>
     */
    private void clearCorpus() {
        corpus_ = null;
        bitField0_ = (bitField0_ & ~0x00800000);
    }

    public static final int NOTIFICATION_FIELD_NUMBER = 101;
    private AsrNotification notification_;

    /**
     * <code>AsrNotification notification = 101;</code>
     */
    @java.lang.Override
    public boolean hasNotification() {
        return ((bitField0_ & 0x01000000) != 0);
    }

    /**
     * <code>AsrNotification notification = 101;</code>
     */
    @java.lang.Override
    public AsrNotification getNotification() {
        return notification_ == null ? AsrNotification.getDefaultInstance() : notification_;
    }

    /**
     * <code>AsrNotification notification = 101;</code>
     */
    private void setNotification(AsrNotification value) {
        value.getClass();
        notification_ = value;
        bitField0_ |= 0x01000000;
    }

    /**
     * <code>AsrNotification notification = 101;</code>
     */
    @SuppressWarnings("ReferenceEquality")
    private void mergeNotification(AsrNotification value) {
        value.getClass();
        if (notification_ != null &&
                notification_ != AsrNotification.getDefaultInstance()) {
            notification_ =
                    AsrNotification.newBuilder(notification_).mergeFrom(value).buildPartial();
        } else {
            notification_ = value;
        }
        bitField0_ |= 0x01000000;
    }

    /**
     * <code>AsrNotification notification = 101;</code>
     */
    private void clearNotification() {
        notification_ = null;
        bitField0_ = (bitField0_ & ~0x01000000);
    }

    public static final int SENSITIVE_WORDS_FILTER_FIELD_NUMBER = 102;
    private java.lang.String sensitiveWordsFilter_;

    /**
     * <code>string sensitive_words_filter = 102;</code>
     *
     * @return The sensitiveWordsFilter.
     */
    @java.lang.Override
    public java.lang.String getSensitiveWordsFilter() {
        return sensitiveWordsFilter_;
    }

    /**
     * <code>string sensitive_words_filter = 102;</code>
     *
     * @return The bytes for sensitiveWordsFilter.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
    getSensitiveWordsFilterBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(sensitiveWordsFilter_);
    }

    /**
     * <code>string sensitive_words_filter = 102;</code>
     *
     * @param value The sensitiveWordsFilter to set.
     */
    private void setSensitiveWordsFilter(
            java.lang.String value) {
        value.getClass();
        sensitiveWordsFilter_ = value;
    }

    /**
     * <code>string sensitive_words_filter = 102;</code>
     */
    private void clearSensitiveWordsFilter() {
        sensitiveWordsFilter_ = getDefaultInstance().getSensitiveWordsFilter();
    }

    /**
     * <code>string sensitive_words_filter = 102;</code>
     *
     * @param value The bytes for sensitiveWordsFilter to set.
     */
    private void setSensitiveWordsFilterBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        sensitiveWordsFilter_ = value.toStringUtf8();
    }

    public static ReqParams parseFrom(
            java.nio.ByteBuffer data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static ReqParams parseFrom(
            java.nio.ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ReqParams parseFrom(
            com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static ReqParams parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ReqParams parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static ReqParams parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ReqParams parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static ReqParams parseFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ReqParams parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static ReqParams parseDelimitedFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ReqParams parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws java.io.IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static ReqParams parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(ReqParams prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code ReqParams}
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    ReqParams, Builder> implements
            ReqParamsOrBuilder {
        // Construct using ReqParams.newBuilder()
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        /**
         * <code>string model_name = 1;</code>
         *
         * @return The modelName.
         */
        @java.lang.Override
        public java.lang.String getModelName() {
            return instance.getModelName();
        }

        /**
         * <code>string model_name = 1;</code>
         *
         * @return The bytes for modelName.
         */
        @java.lang.Override
        public com.google.protobuf.ByteString
        getModelNameBytes() {
            return instance.getModelNameBytes();
        }

        /**
         * <code>string model_name = 1;</code>
         *
         * @param value The modelName to set.
         * @return This builder for chaining.
         */
        public Builder setModelName(
                java.lang.String value) {
            copyOnWrite();
            instance.setModelName(value);
            return this;
        }

        /**
         * <code>string model_name = 1;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearModelName() {
            copyOnWrite();
            instance.clearModelName();
            return this;
        }

        /**
         * <code>string model_name = 1;</code>
         *
         * @param value The bytes for modelName to set.
         * @return This builder for chaining.
         */
        public Builder setModelNameBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setModelNameBytes(value);
            return this;
        }

        /**
         * <code>string config_name = 2;</code>
         *
         * @return The configName.
         */
        @java.lang.Override
        public java.lang.String getConfigName() {
            return instance.getConfigName();
        }

        /**
         * <code>string config_name = 2;</code>
         *
         * @return The bytes for configName.
         */
        @java.lang.Override
        public com.google.protobuf.ByteString
        getConfigNameBytes() {
            return instance.getConfigNameBytes();
        }

        /**
         * <code>string config_name = 2;</code>
         *
         * @param value The configName to set.
         * @return This builder for chaining.
         */
        public Builder setConfigName(
                java.lang.String value) {
            copyOnWrite();
            instance.setConfigName(value);
            return this;
        }

        /**
         * <code>string config_name = 2;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearConfigName() {
            copyOnWrite();
            instance.clearConfigName();
            return this;
        }

        /**
         * <code>string config_name = 2;</code>
         *
         * @param value The bytes for configName to set.
         * @return This builder for chaining.
         */
        public Builder setConfigNameBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setConfigNameBytes(value);
            return this;
        }

        /**
         * <code>bool enable_vad = 3;</code>
         *
         * @return Whether the enableVad field is set.
         */
        @java.lang.Override
        public boolean hasEnableVad() {
            return instance.hasEnableVad();
        }

        /**
         * <code>bool enable_vad = 3;</code>
         *
         * @return The enableVad.
         */
        @java.lang.Override
        public boolean getEnableVad() {
            return instance.getEnableVad();
        }

        /**
         * <code>bool enable_vad = 3;</code>
         *
         * @param value The enableVad to set.
         * @return This builder for chaining.
         */
        public Builder setEnableVad(boolean value) {
            copyOnWrite();
            instance.setEnableVad(value);
            return this;
        }

        /**
         * <code>bool enable_vad = 3;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearEnableVad() {
            copyOnWrite();
            instance.clearEnableVad();
            return this;
        }

        /**
         * <code>bool enable_punc = 4;</code>
         *
         * @return Whether the enablePunc field is set.
         */
        @java.lang.Override
        public boolean hasEnablePunc() {
            return instance.hasEnablePunc();
        }

        /**
         * <code>bool enable_punc = 4;</code>
         *
         * @return The enablePunc.
         */
        @java.lang.Override
        public boolean getEnablePunc() {
            return instance.getEnablePunc();
        }

        /**
         * <code>bool enable_punc = 4;</code>
         *
         * @param value The enablePunc to set.
         * @return This builder for chaining.
         */
        public Builder setEnablePunc(boolean value) {
            copyOnWrite();
            instance.setEnablePunc(value);
            return this;
        }

        /**
         * <code>bool enable_punc = 4;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearEnablePunc() {
            copyOnWrite();
            instance.clearEnablePunc();
            return this;
        }

        /**
         * <code>bool enable_itn = 5;</code>
         *
         * @return Whether the enableItn field is set.
         */
        @java.lang.Override
        public boolean hasEnableItn() {
            return instance.hasEnableItn();
        }

        /**
         * <code>bool enable_itn = 5;</code>
         *
         * @return The enableItn.
         */
        @java.lang.Override
        public boolean getEnableItn() {
            return instance.getEnableItn();
        }

        /**
         * <code>bool enable_itn = 5;</code>
         *
         * @param value The enableItn to set.
         * @return This builder for chaining.
         */
        public Builder setEnableItn(boolean value) {
            copyOnWrite();
            instance.setEnableItn(value);
            return this;
        }

        /**
         * <code>bool enable_itn = 5;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearEnableItn() {
            copyOnWrite();
            instance.clearEnableItn();
            return this;
        }

        /**
         * <code>bool enable_ddc = 6;</code>
         *
         * @return Whether the enableDdc field is set.
         */
        @java.lang.Override
        public boolean hasEnableDdc() {
            return instance.hasEnableDdc();
        }

        /**
         * <code>bool enable_ddc = 6;</code>
         *
         * @return The enableDdc.
         */
        @java.lang.Override
        public boolean getEnableDdc() {
            return instance.getEnableDdc();
        }

        /**
         * <code>bool enable_ddc = 6;</code>
         *
         * @param value The enableDdc to set.
         * @return This builder for chaining.
         */
        public Builder setEnableDdc(boolean value) {
            copyOnWrite();
            instance.setEnableDdc(value);
            return this;
        }

        /**
         * <code>bool enable_ddc = 6;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearEnableDdc() {
            copyOnWrite();
            instance.clearEnableDdc();
            return this;
        }

        /**
         * <code>bool enable_resample = 7;</code>
         *
         * @return Whether the enableResample field is set.
         */
        @java.lang.Override
        public boolean hasEnableResample() {
            return instance.hasEnableResample();
        }

        /**
         * <code>bool enable_resample = 7;</code>
         *
         * @return The enableResample.
         */
        @java.lang.Override
        public boolean getEnableResample() {
            return instance.getEnableResample();
        }

        /**
         * <code>bool enable_resample = 7;</code>
         *
         * @param value The enableResample to set.
         * @return This builder for chaining.
         */
        public Builder setEnableResample(boolean value) {
            copyOnWrite();
            instance.setEnableResample(value);
            return this;
        }

        /**
         * <code>bool enable_resample = 7;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearEnableResample() {
            copyOnWrite();
            instance.clearEnableResample();
            return this;
        }

        /**
         * <code>bool vad_signal = 8;</code>
         *
         * @return Whether the vadSignal field is set.
         */
        @java.lang.Override
        public boolean hasVadSignal() {
            return instance.hasVadSignal();
        }

        /**
         * <code>bool vad_signal = 8;</code>
         *
         * @return The vadSignal.
         */
        @java.lang.Override
        public boolean getVadSignal() {
            return instance.getVadSignal();
        }

        /**
         * <code>bool vad_signal = 8;</code>
         *
         * @param value The vadSignal to set.
         * @return This builder for chaining.
         */
        public Builder setVadSignal(boolean value) {
            copyOnWrite();
            instance.setVadSignal(value);
            return this;
        }

        /**
         * <code>bool vad_signal = 8;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearVadSignal() {
            copyOnWrite();
            instance.clearVadSignal();
            return this;
        }

        /**
         * <code>bool enable_translate = 9;</code>
         *
         * @return Whether the enableTranslate field is set.
         */
        @java.lang.Override
        public boolean hasEnableTranslate() {
            return instance.hasEnableTranslate();
        }

        /**
         * <code>bool enable_translate = 9;</code>
         *
         * @return The enableTranslate.
         */
        @java.lang.Override
        public boolean getEnableTranslate() {
            return instance.getEnableTranslate();
        }

        /**
         * <code>bool enable_translate = 9;</code>
         *
         * @param value The enableTranslate to set.
         * @return This builder for chaining.
         */
        public Builder setEnableTranslate(boolean value) {
            copyOnWrite();
            instance.setEnableTranslate(value);
            return this;
        }

        /**
         * <code>bool enable_translate = 9;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearEnableTranslate() {
            copyOnWrite();
            instance.clearEnableTranslate();
            return this;
        }

        /**
         * <code>bool disable_end_punc = 10;</code>
         *
         * @return Whether the disableEndPunc field is set.
         */
        @java.lang.Override
        public boolean hasDisableEndPunc() {
            return instance.hasDisableEndPunc();
        }

        /**
         * <code>bool disable_end_punc = 10;</code>
         *
         * @return The disableEndPunc.
         */
        @java.lang.Override
        public boolean getDisableEndPunc() {
            return instance.getDisableEndPunc();
        }

        /**
         * <code>bool disable_end_punc = 10;</code>
         *
         * @param value The disableEndPunc to set.
         * @return This builder for chaining.
         */
        public Builder setDisableEndPunc(boolean value) {
            copyOnWrite();
            instance.setDisableEndPunc(value);
            return this;
        }

        /**
         * <code>bool disable_end_punc = 10;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearDisableEndPunc() {
            copyOnWrite();
            instance.clearDisableEndPunc();
            return this;
        }

        /**
         * <code>bool enable_speaker_info = 11;</code>
         *
         * @return Whether the enableSpeakerInfo field is set.
         */
        @java.lang.Override
        public boolean hasEnableSpeakerInfo() {
            return instance.hasEnableSpeakerInfo();
        }

        /**
         * <code>bool enable_speaker_info = 11;</code>
         *
         * @return The enableSpeakerInfo.
         */
        @java.lang.Override
        public boolean getEnableSpeakerInfo() {
            return instance.getEnableSpeakerInfo();
        }

        /**
         * <code>bool enable_speaker_info = 11;</code>
         *
         * @param value The enableSpeakerInfo to set.
         * @return This builder for chaining.
         */
        public Builder setEnableSpeakerInfo(boolean value) {
            copyOnWrite();
            instance.setEnableSpeakerInfo(value);
            return this;
        }

        /**
         * <code>bool enable_speaker_info = 11;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearEnableSpeakerInfo() {
            copyOnWrite();
            instance.clearEnableSpeakerInfo();
            return this;
        }

        /**
         * <code>bool enable_channel_split = 12;</code>
         *
         * @return Whether the enableChannelSplit field is set.
         */
        @java.lang.Override
        public boolean hasEnableChannelSplit() {
            return instance.hasEnableChannelSplit();
        }

        /**
         * <code>bool enable_channel_split = 12;</code>
         *
         * @return The enableChannelSplit.
         */
        @java.lang.Override
        public boolean getEnableChannelSplit() {
            return instance.getEnableChannelSplit();
        }

        /**
         * <code>bool enable_channel_split = 12;</code>
         *
         * @param value The enableChannelSplit to set.
         * @return This builder for chaining.
         */
        public Builder setEnableChannelSplit(boolean value) {
            copyOnWrite();
            instance.setEnableChannelSplit(value);
            return this;
        }

        /**
         * <code>bool enable_channel_split = 12;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearEnableChannelSplit() {
            copyOnWrite();
            instance.clearEnableChannelSplit();
            return this;
        }

        /**
         * <code>string app_lang = 13;</code>
         *
         * @return The appLang.
         */
        @java.lang.Override
        public java.lang.String getAppLang() {
            return instance.getAppLang();
        }

        /**
         * <code>string app_lang = 13;</code>
         *
         * @return The bytes for appLang.
         */
        @java.lang.Override
        public com.google.protobuf.ByteString
        getAppLangBytes() {
            return instance.getAppLangBytes();
        }

        /**
         * <code>string app_lang = 13;</code>
         *
         * @param value The appLang to set.
         * @return This builder for chaining.
         */
        public Builder setAppLang(
                java.lang.String value) {
            copyOnWrite();
            instance.setAppLang(value);
            return this;
        }

        /**
         * <code>string app_lang = 13;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearAppLang() {
            copyOnWrite();
            instance.clearAppLang();
            return this;
        }

        /**
         * <code>string app_lang = 13;</code>
         *
         * @param value The bytes for appLang to set.
         * @return This builder for chaining.
         */
        public Builder setAppLangBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setAppLangBytes(value);
            return this;
        }

        /**
         * <code>string country = 14;</code>
         *
         * @return The country.
         */
        @java.lang.Override
        public java.lang.String getCountry() {
            return instance.getCountry();
        }

        /**
         * <code>string country = 14;</code>
         *
         * @return The bytes for country.
         */
        @java.lang.Override
        public com.google.protobuf.ByteString
        getCountryBytes() {
            return instance.getCountryBytes();
        }

        /**
         * <code>string country = 14;</code>
         *
         * @param value The country to set.
         * @return This builder for chaining.
         */
        public Builder setCountry(
                java.lang.String value) {
            copyOnWrite();
            instance.setCountry(value);
            return this;
        }

        /**
         * <code>string country = 14;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearCountry() {
            copyOnWrite();
            instance.clearCountry();
            return this;
        }

        /**
         * <code>string country = 14;</code>
         *
         * @param value The bytes for country to set.
         * @return This builder for chaining.
         */
        public Builder setCountryBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setCountryBytes(value);
            return this;
        }

        /**
         * <code>string audio_type = 15;</code>
         *
         * @return The audioType.
         */
        @java.lang.Override
        public java.lang.String getAudioType() {
            return instance.getAudioType();
        }

        /**
         * <code>string audio_type = 15;</code>
         *
         * @return The bytes for audioType.
         */
        @java.lang.Override
        public com.google.protobuf.ByteString
        getAudioTypeBytes() {
            return instance.getAudioTypeBytes();
        }

        /**
         * <code>string audio_type = 15;</code>
         *
         * @param value The audioType to set.
         * @return This builder for chaining.
         */
        public Builder setAudioType(
                java.lang.String value) {
            copyOnWrite();
            instance.setAudioType(value);
            return this;
        }

        /**
         * <code>string audio_type = 15;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearAudioType() {
            copyOnWrite();
            instance.clearAudioType();
            return this;
        }

        /**
         * <code>string audio_type = 15;</code>
         *
         * @param value The bytes for audioType to set.
         * @return This builder for chaining.
         */
        public Builder setAudioTypeBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setAudioTypeBytes(value);
            return this;
        }

        /**
         * <code>bool enable_lid = 16;</code>
         *
         * @return Whether the enableLid field is set.
         */
        @java.lang.Override
        public boolean hasEnableLid() {
            return instance.hasEnableLid();
        }

        /**
         * <code>bool enable_lid = 16;</code>
         *
         * @return The enableLid.
         */
        @java.lang.Override
        public boolean getEnableLid() {
            return instance.getEnableLid();
        }

        /**
         * <code>bool enable_lid = 16;</code>
         *
         * @param value The enableLid to set.
         * @return This builder for chaining.
         */
        public Builder setEnableLid(boolean value) {
            copyOnWrite();
            instance.setEnableLid(value);
            return this;
        }

        /**
         * <code>bool enable_lid = 16;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearEnableLid() {
            copyOnWrite();
            instance.clearEnableLid();
            return this;
        }

        /**
         * <code>int32 reco2act_num_spk = 17;</code>
         *
         * @return The reco2ActNumSpk.
         */
        @java.lang.Override
        public int getReco2ActNumSpk() {
            return instance.getReco2ActNumSpk();
        }

        /**
         * <code>int32 reco2act_num_spk = 17;</code>
         *
         * @param value The reco2ActNumSpk to set.
         * @return This builder for chaining.
         */
        public Builder setReco2ActNumSpk(int value) {
            copyOnWrite();
            instance.setReco2ActNumSpk(value);
            return this;
        }

        /**
         * <code>int32 reco2act_num_spk = 17;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearReco2ActNumSpk() {
            copyOnWrite();
            instance.clearReco2ActNumSpk();
            return this;
        }

        /**
         * <code>int32 reco2max_num_spk = 18;</code>
         *
         * @return The reco2MaxNumSpk.
         */
        @java.lang.Override
        public int getReco2MaxNumSpk() {
            return instance.getReco2MaxNumSpk();
        }

        /**
         * <code>int32 reco2max_num_spk = 18;</code>
         *
         * @param value The reco2MaxNumSpk to set.
         * @return This builder for chaining.
         */
        public Builder setReco2MaxNumSpk(int value) {
            copyOnWrite();
            instance.setReco2MaxNumSpk(value);
            return this;
        }

        /**
         * <code>int32 reco2max_num_spk = 18;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearReco2MaxNumSpk() {
            copyOnWrite();
            instance.clearReco2MaxNumSpk();
            return this;
        }

        /**
         * <code>bool enable_interrupt = 19;</code>
         *
         * @return Whether the enableInterrupt field is set.
         */
        @java.lang.Override
        public boolean hasEnableInterrupt() {
            return instance.hasEnableInterrupt();
        }

        /**
         * <code>bool enable_interrupt = 19;</code>
         *
         * @return The enableInterrupt.
         */
        @java.lang.Override
        public boolean getEnableInterrupt() {
            return instance.getEnableInterrupt();
        }

        /**
         * <code>bool enable_interrupt = 19;</code>
         *
         * @param value The enableInterrupt to set.
         * @return This builder for chaining.
         */
        public Builder setEnableInterrupt(boolean value) {
            copyOnWrite();
            instance.setEnableInterrupt(value);
            return this;
        }

        /**
         * <code>bool enable_interrupt = 19;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearEnableInterrupt() {
            copyOnWrite();
            instance.clearEnableInterrupt();
            return this;
        }

        /**
         * <code>bool vad_segment = 20;</code>
         *
         * @return Whether the vadSegment field is set.
         */
        @java.lang.Override
        public boolean hasVadSegment() {
            return instance.hasVadSegment();
        }

        /**
         * <code>bool vad_segment = 20;</code>
         *
         * @return The vadSegment.
         */
        @java.lang.Override
        public boolean getVadSegment() {
            return instance.getVadSegment();
        }

        /**
         * <code>bool vad_segment = 20;</code>
         *
         * @param value The vadSegment to set.
         * @return This builder for chaining.
         */
        public Builder setVadSegment(boolean value) {
            copyOnWrite();
            instance.setVadSegment(value);
            return this;
        }

        /**
         * <code>bool vad_segment = 20;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearVadSegment() {
            copyOnWrite();
            instance.clearVadSegment();
            return this;
        }

        /**
         * <code>bool enable_ori_text = 21;</code>
         *
         * @return Whether the enableOriText field is set.
         */
        @java.lang.Override
        public boolean hasEnableOriText() {
            return instance.hasEnableOriText();
        }

        /**
         * <code>bool enable_ori_text = 21;</code>
         *
         * @return The enableOriText.
         */
        @java.lang.Override
        public boolean getEnableOriText() {
            return instance.getEnableOriText();
        }

        /**
         * <code>bool enable_ori_text = 21;</code>
         *
         * @param value The enableOriText to set.
         * @return This builder for chaining.
         */
        public Builder setEnableOriText(boolean value) {
            copyOnWrite();
            instance.setEnableOriText(value);
            return this;
        }

        /**
         * <code>bool enable_ori_text = 21;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearEnableOriText() {
            copyOnWrite();
            instance.clearEnableOriText();
            return this;
        }

        /**
         * <code>bool enable_nonstream = 22;</code>
         *
         * @return Whether the enableNonstream field is set.
         */
        @java.lang.Override
        public boolean hasEnableNonstream() {
            return instance.hasEnableNonstream();
        }

        /**
         * <code>bool enable_nonstream = 22;</code>
         *
         * @return The enableNonstream.
         */
        @java.lang.Override
        public boolean getEnableNonstream() {
            return instance.getEnableNonstream();
        }

        /**
         * <code>bool enable_nonstream = 22;</code>
         *
         * @param value The enableNonstream to set.
         * @return This builder for chaining.
         */
        public Builder setEnableNonstream(boolean value) {
            copyOnWrite();
            instance.setEnableNonstream(value);
            return this;
        }

        /**
         * <code>bool enable_nonstream = 22;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearEnableNonstream() {
            copyOnWrite();
            instance.clearEnableNonstream();
            return this;
        }

        /**
         * <code>bool show_utterances = 31;</code>
         *
         * @return Whether the showUtterances field is set.
         */
        @java.lang.Override
        public boolean hasShowUtterances() {
            return instance.hasShowUtterances();
        }

        /**
         * <code>bool show_utterances = 31;</code>
         *
         * @return The showUtterances.
         */
        @java.lang.Override
        public boolean getShowUtterances() {
            return instance.getShowUtterances();
        }

        /**
         * <code>bool show_utterances = 31;</code>
         *
         * @param value The showUtterances to set.
         * @return This builder for chaining.
         */
        public Builder setShowUtterances(boolean value) {
            copyOnWrite();
            instance.setShowUtterances(value);
            return this;
        }

        /**
         * <code>bool show_utterances = 31;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearShowUtterances() {
            copyOnWrite();
            instance.clearShowUtterances();
            return this;
        }

        /**
         * <code>bool show_words = 32;</code>
         *
         * @return Whether the showWords field is set.
         */
        @java.lang.Override
        public boolean hasShowWords() {
            return instance.hasShowWords();
        }

        /**
         * <code>bool show_words = 32;</code>
         *
         * @return The showWords.
         */
        @java.lang.Override
        public boolean getShowWords() {
            return instance.getShowWords();
        }

        /**
         * <code>bool show_words = 32;</code>
         *
         * @param value The showWords to set.
         * @return This builder for chaining.
         */
        public Builder setShowWords(boolean value) {
            copyOnWrite();
            instance.setShowWords(value);
            return this;
        }

        /**
         * <code>bool show_words = 32;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearShowWords() {
            copyOnWrite();
            instance.clearShowWords();
            return this;
        }

        /**
         * <code>bool show_duration = 33;</code>
         *
         * @return Whether the showDuration field is set.
         */
        @java.lang.Override
        public boolean hasShowDuration() {
            return instance.hasShowDuration();
        }

        /**
         * <code>bool show_duration = 33;</code>
         *
         * @return The showDuration.
         */
        @java.lang.Override
        public boolean getShowDuration() {
            return instance.getShowDuration();
        }

        /**
         * <code>bool show_duration = 33;</code>
         *
         * @param value The showDuration to set.
         * @return This builder for chaining.
         */
        public Builder setShowDuration(boolean value) {
            copyOnWrite();
            instance.setShowDuration(value);
            return this;
        }

        /**
         * <code>bool show_duration = 33;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearShowDuration() {
            copyOnWrite();
            instance.clearShowDuration();
            return this;
        }

        /**
         * <code>bool show_language = 34;</code>
         *
         * @return Whether the showLanguage field is set.
         */
        @java.lang.Override
        public boolean hasShowLanguage() {
            return instance.hasShowLanguage();
        }

        /**
         * <code>bool show_language = 34;</code>
         *
         * @return The showLanguage.
         */
        @java.lang.Override
        public boolean getShowLanguage() {
            return instance.getShowLanguage();
        }

        /**
         * <code>bool show_language = 34;</code>
         *
         * @param value The showLanguage to set.
         * @return This builder for chaining.
         */
        public Builder setShowLanguage(boolean value) {
            copyOnWrite();
            instance.setShowLanguage(value);
            return this;
        }

        /**
         * <code>bool show_language = 34;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearShowLanguage() {
            copyOnWrite();
            instance.clearShowLanguage();
            return this;
        }

        /**
         * <code>bool show_volume = 35;</code>
         *
         * @return Whether the showVolume field is set.
         */
        @java.lang.Override
        public boolean hasShowVolume() {
            return instance.hasShowVolume();
        }

        /**
         * <code>bool show_volume = 35;</code>
         *
         * @return The showVolume.
         */
        @java.lang.Override
        public boolean getShowVolume() {
            return instance.getShowVolume();
        }

        /**
         * <code>bool show_volume = 35;</code>
         *
         * @param value The showVolume to set.
         * @return This builder for chaining.
         */
        public Builder setShowVolume(boolean value) {
            copyOnWrite();
            instance.setShowVolume(value);
            return this;
        }

        /**
         * <code>bool show_volume = 35;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearShowVolume() {
            copyOnWrite();
            instance.clearShowVolume();
            return this;
        }

        /**
         * <code>bool show_volume_v = 362;</code>
         *
         * @return Whether the showVolumeV field is set.
         */
        @java.lang.Override
        public boolean hasShowVolumeV() {
            return instance.hasShowVolumeV();
        }

        /**
         * <code>bool show_volume_v = 362;</code>
         *
         * @return The showVolumeV.
         */
        @java.lang.Override
        public boolean getShowVolumeV() {
            return instance.getShowVolumeV();
        }

        /**
         * <code>bool show_volume_v = 362;</code>
         *
         * @param value The showVolumeV to set.
         * @return This builder for chaining.
         */
        public Builder setShowVolumeV(boolean value) {
            copyOnWrite();
            instance.setShowVolumeV(value);
            return this;
        }

        /**
         * <code>bool show_volume_v = 362;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearShowVolumeV() {
            copyOnWrite();
            instance.clearShowVolumeV();
            return this;
        }

        /**
         * <code>bool show_speech_rate = 37;</code>
         *
         * @return Whether the showSpeechRate field is set.
         */
        @java.lang.Override
        public boolean hasShowSpeechRate() {
            return instance.hasShowSpeechRate();
        }

        /**
         * <code>bool show_speech_rate = 37;</code>
         *
         * @return The showSpeechRate.
         */
        @java.lang.Override
        public boolean getShowSpeechRate() {
            return instance.getShowSpeechRate();
        }

        /**
         * <code>bool show_speech_rate = 37;</code>
         *
         * @param value The showSpeechRate to set.
         * @return This builder for chaining.
         */
        public Builder setShowSpeechRate(boolean value) {
            copyOnWrite();
            instance.setShowSpeechRate(value);
            return this;
        }

        /**
         * <code>bool show_speech_rate = 37;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearShowSpeechRate() {
            copyOnWrite();
            instance.clearShowSpeechRate();
            return this;
        }

        /**
         * <code>bool show_prefetch = 38;</code>
         *
         * @return Whether the showPrefetch field is set.
         */
        @java.lang.Override
        public boolean hasShowPrefetch() {
            return instance.hasShowPrefetch();
        }

        /**
         * <code>bool show_prefetch = 38;</code>
         *
         * @return The showPrefetch.
         */
        @java.lang.Override
        public boolean getShowPrefetch() {
            return instance.getShowPrefetch();
        }

        /**
         * <code>bool show_prefetch = 38;</code>
         *
         * @param value The showPrefetch to set.
         * @return This builder for chaining.
         */
        public Builder setShowPrefetch(boolean value) {
            copyOnWrite();
            instance.setShowPrefetch(value);
            return this;
        }

        /**
         * <code>bool show_prefetch = 38;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearShowPrefetch() {
            copyOnWrite();
            instance.clearShowPrefetch();
            return this;
        }

        /**
         * <code>string result_type = 39;</code>
         *
         * @return The resultType.
         */
        @java.lang.Override
        public java.lang.String getResultType() {
            return instance.getResultType();
        }

        /**
         * <code>string result_type = 39;</code>
         *
         * @return The bytes for resultType.
         */
        @java.lang.Override
        public com.google.protobuf.ByteString
        getResultTypeBytes() {
            return instance.getResultTypeBytes();
        }

        /**
         * <code>string result_type = 39;</code>
         *
         * @param value The resultType to set.
         * @return This builder for chaining.
         */
        public Builder setResultType(
                java.lang.String value) {
            copyOnWrite();
            instance.setResultType(value);
            return this;
        }

        /**
         * <code>string result_type = 39;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearResultType() {
            copyOnWrite();
            instance.clearResultType();
            return this;
        }

        /**
         * <code>string result_type = 39;</code>
         *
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
         * <code>int32 start_silence_time = 61;</code>
         *
         * @return The startSilenceTime.
         */
        @java.lang.Override
        public int getStartSilenceTime() {
            return instance.getStartSilenceTime();
        }

        /**
         * <code>int32 start_silence_time = 61;</code>
         *
         * @param value The startSilenceTime to set.
         * @return This builder for chaining.
         */
        public Builder setStartSilenceTime(int value) {
            copyOnWrite();
            instance.setStartSilenceTime(value);
            return this;
        }

        /**
         * <code>int32 start_silence_time = 61;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearStartSilenceTime() {
            copyOnWrite();
            instance.clearStartSilenceTime();
            return this;
        }

        /**
         * <code>int32 end_silence_time = 62;</code>
         *
         * @return The endSilenceTime.
         */
        @java.lang.Override
        public int getEndSilenceTime() {
            return instance.getEndSilenceTime();
        }

        /**
         * <code>int32 end_silence_time = 62;</code>
         *
         * @param value The endSilenceTime to set.
         * @return This builder for chaining.
         */
        public Builder setEndSilenceTime(int value) {
            copyOnWrite();
            instance.setEndSilenceTime(value);
            return this;
        }

        /**
         * <code>int32 end_silence_time = 62;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearEndSilenceTime() {
            copyOnWrite();
            instance.clearEndSilenceTime();
            return this;
        }

        /**
         * <code>int32 vad_silence_time = 63;</code>
         *
         * @return The vadSilenceTime.
         */
        @java.lang.Override
        public int getVadSilenceTime() {
            return instance.getVadSilenceTime();
        }

        /**
         * <code>int32 vad_silence_time = 63;</code>
         *
         * @param value The vadSilenceTime to set.
         * @return This builder for chaining.
         */
        public Builder setVadSilenceTime(int value) {
            copyOnWrite();
            instance.setVadSilenceTime(value);
            return this;
        }

        /**
         * <code>int32 vad_silence_time = 63;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearVadSilenceTime() {
            copyOnWrite();
            instance.clearVadSilenceTime();
            return this;
        }

        /**
         * <code>int32 min_silence_time = 64;</code>
         *
         * @return The minSilenceTime.
         */
        @java.lang.Override
        public int getMinSilenceTime() {
            return instance.getMinSilenceTime();
        }

        /**
         * <code>int32 min_silence_time = 64;</code>
         *
         * @param value The minSilenceTime to set.
         * @return This builder for chaining.
         */
        public Builder setMinSilenceTime(int value) {
            copyOnWrite();
            instance.setMinSilenceTime(value);
            return this;
        }

        /**
         * <code>int32 min_silence_time = 64;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearMinSilenceTime() {
            copyOnWrite();
            instance.clearMinSilenceTime();
            return this;
        }

        /**
         * <code>string vad_mode = 65;</code>
         *
         * @return The vadMode.
         */
        @java.lang.Override
        public java.lang.String getVadMode() {
            return instance.getVadMode();
        }

        /**
         * <code>string vad_mode = 65;</code>
         *
         * @return The bytes for vadMode.
         */
        @java.lang.Override
        public com.google.protobuf.ByteString
        getVadModeBytes() {
            return instance.getVadModeBytes();
        }

        /**
         * <code>string vad_mode = 65;</code>
         *
         * @param value The vadMode to set.
         * @return This builder for chaining.
         */
        public Builder setVadMode(
                java.lang.String value) {
            copyOnWrite();
            instance.setVadMode(value);
            return this;
        }

        /**
         * <code>string vad_mode = 65;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearVadMode() {
            copyOnWrite();
            instance.clearVadMode();
            return this;
        }

        /**
         * <code>string vad_mode = 65;</code>
         *
         * @param value The bytes for vadMode to set.
         * @return This builder for chaining.
         */
        public Builder setVadModeBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setVadModeBytes(value);
            return this;
        }

        /**
         * <code>int32 vad_segment_duration = 66;</code>
         *
         * @return The vadSegmentDuration.
         */
        @java.lang.Override
        public int getVadSegmentDuration() {
            return instance.getVadSegmentDuration();
        }

        /**
         * <code>int32 vad_segment_duration = 66;</code>
         *
         * @param value The vadSegmentDuration to set.
         * @return This builder for chaining.
         */
        public Builder setVadSegmentDuration(int value) {
            copyOnWrite();
            instance.setVadSegmentDuration(value);
            return this;
        }

        /**
         * <code>int32 vad_segment_duration = 66;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearVadSegmentDuration() {
            copyOnWrite();
            instance.clearVadSegmentDuration();
            return this;
        }

        /**
         * <code>int32 end_window_size = 67;</code>
         *
         * @return The endWindowSize.
         */
        @java.lang.Override
        public int getEndWindowSize() {
            return instance.getEndWindowSize();
        }

        /**
         * <code>int32 end_window_size = 67;</code>
         *
         * @param value The endWindowSize to set.
         * @return This builder for chaining.
         */
        public Builder setEndWindowSize(int value) {
            copyOnWrite();
            instance.setEndWindowSize(value);
            return this;
        }

        /**
         * <code>int32 end_window_size = 67;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearEndWindowSize() {
            copyOnWrite();
            instance.clearEndWindowSize();
            return this;
        }

        /**
         * <code>int32 force_to_speech_time = 68;</code>
         *
         * @return The forceToSpeechTime.
         */
        @java.lang.Override
        public int getForceToSpeechTime() {
            return instance.getForceToSpeechTime();
        }

        /**
         * <code>int32 force_to_speech_time = 68;</code>
         *
         * @param value The forceToSpeechTime to set.
         * @return This builder for chaining.
         */
        public Builder setForceToSpeechTime(int value) {
            copyOnWrite();
            instance.setForceToSpeechTime(value);
            return this;
        }

        /**
         * <code>int32 force_to_speech_time = 68;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearForceToSpeechTime() {
            copyOnWrite();
            instance.clearForceToSpeechTime();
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
        public Corpus getCorpus() {
            return instance.getCorpus();
        }

        /**
         * <code>Corpus corpus = 100;</code>
         */
        public Builder setCorpus(Corpus value) {
            copyOnWrite();
            instance.setCorpus(value);
            return this;
        }

        /**
         * <code>Corpus corpus = 100;</code>
         */
        public Builder setCorpus(
                Corpus.Builder builderForValue) {
            copyOnWrite();
            instance.setCorpus(builderForValue.build());
            return this;
        }

        /**
         * <code>Corpus corpus = 100;</code>
         */
        public Builder mergeCorpus(Corpus value) {
            copyOnWrite();
            instance.mergeCorpus(value);
            return this;
        }

        /**
         * <code>Corpus corpus = 100;</code>
         */
        public Builder clearCorpus() {
            copyOnWrite();
            instance.clearCorpus();
            return this;
        }

        /**
         * <code>AsrNotification notification = 101;</code>
         */
        @java.lang.Override
        public boolean hasNotification() {
            return instance.hasNotification();
        }

        /**
         * <code>AsrNotification notification = 101;</code>
         */
        @java.lang.Override
        public AsrNotification getNotification() {
            return instance.getNotification();
        }

        /**
         * <code>AsrNotification notification = 101;</code>
         */
        public Builder setNotification(AsrNotification value) {
            copyOnWrite();
            instance.setNotification(value);
            return this;
        }

        /**
         * <code>AsrNotification notification = 101;</code>
         */
        public Builder setNotification(
                AsrNotification.Builder builderForValue) {
            copyOnWrite();
            instance.setNotification(builderForValue.build());
            return this;
        }

        /**
         * <code>AsrNotification notification = 101;</code>
         */
        public Builder mergeNotification(AsrNotification value) {
            copyOnWrite();
            instance.mergeNotification(value);
            return this;
        }

        /**
         * <code>AsrNotification notification = 101;</code>
         */
        public Builder clearNotification() {
            copyOnWrite();
            instance.clearNotification();
            return this;
        }

        /**
         * <code>string sensitive_words_filter = 102;</code>
         *
         * @return The sensitiveWordsFilter.
         */
        @java.lang.Override
        public java.lang.String getSensitiveWordsFilter() {
            return instance.getSensitiveWordsFilter();
        }

        /**
         * <code>string sensitive_words_filter = 102;</code>
         *
         * @return The bytes for sensitiveWordsFilter.
         */
        @java.lang.Override
        public com.google.protobuf.ByteString
        getSensitiveWordsFilterBytes() {
            return instance.getSensitiveWordsFilterBytes();
        }

        /**
         * <code>string sensitive_words_filter = 102;</code>
         *
         * @param value The sensitiveWordsFilter to set.
         * @return This builder for chaining.
         */
        public Builder setSensitiveWordsFilter(
                java.lang.String value) {
            copyOnWrite();
            instance.setSensitiveWordsFilter(value);
            return this;
        }

        /**
         * <code>string sensitive_words_filter = 102;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearSensitiveWordsFilter() {
            copyOnWrite();
            instance.clearSensitiveWordsFilter();
            return this;
        }

        /**
         * <code>string sensitive_words_filter = 102;</code>
         *
         * @param value The bytes for sensitiveWordsFilter to set.
         * @return This builder for chaining.
         */
        public Builder setSensitiveWordsFilterBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setSensitiveWordsFilterBytes(value);
            return this;
        }
    }

    @java.lang.Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final java.lang.Object dynamicMethod(
            MethodToInvoke method,
            java.lang.Object arg0, java.lang.Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new ReqParams();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                java.lang.Object[] objects = new java.lang.Object[]{
                        "bitField0_",
                        "modelName_",
                        "configName_",
                        "enableVad_",
                        "enablePunc_",
                        "enableItn_",
                        "enableDdc_",
                        "enableResample_",
                        "vadSignal_",
                        "enableTranslate_",
                        "disableEndPunc_",
                        "enableSpeakerInfo_",
                        "enableChannelSplit_",
                        "appLang_",
                        "country_",
                        "audioType_",
                        "enableLid_",
                        "reco2ActNumSpk_",
                        "reco2MaxNumSpk_",
                        "enableInterrupt_",
                        "vadSegment_",
                        "enableOriText_",
                        "enableNonstream_",
                        "showUtterances_",
                        "showWords_",
                        "showDuration_",
                        "showLanguage_",
                        "showVolume_",
                        "showSpeechRate_",
                        "showPrefetch_",
                        "resultType_",
                        "startSilenceTime_",
                        "endSilenceTime_",
                        "vadSilenceTime_",
                        "minSilenceTime_",
                        "vadMode_",
                        "vadSegmentDuration_",
                        "endWindowSize_",
                        "forceToSpeechTime_",
                        "corpus_",
                        "notification_",
                        "sensitiveWordsFilter_",
                        "showVolumeV_",
                };
                java.lang.String info =
                        "\u0000*\u0000\u0001\u0001\u016a*\u0000\u0000\u0000\u0001\u0208\u0002\u0208\u0003" +
                                "\u1007\u0000\u0004\u1007\u0001\u0005\u1007\u0002\u0006\u1007\u0003\u0007\u1007" +
                                "\u0004\b\u1007\u0005\t\u1007\u0006\n\u1007\u0007\u000b\u1007\b\f\u1007" +
                                "\t\r\u0208\u000e\u0208\u000f\u0208\u0010\u1007\n\u0011\u0004\u0012\u0004\u0013" +
                                "\u1007\u000b\u0014\u1007\f\u0015\u1007\r\u0016\u1007\u000e\u001f\u1007\u000f" +
                                " \u1007\u0010!\u1007\u0011\"\u1007\u0012#\u1007\u0013%\u1007\u0015&\u1007\u0016" +
                                "\'\u0208=\u0004>\u0004?\u0004@\u0004A\u0208B\u0004C\u0004D\u0004" +
                                "d\u1009\u0017e\u1009\u0018f\u0208\u016a\u1007\u0014";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<ReqParams> parser = PARSER;
                if (parser == null) {
                    synchronized (ReqParams.class) {
                        parser = PARSER;
                        if (parser == null) {
                            PARSER =
                                    parser =
                                            new DefaultInstanceBasedParser<ReqParams>(
                                                    DEFAULT_INSTANCE);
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


    private static final ReqParams DEFAULT_INSTANCE;

    static {
        ReqParams defaultInstance = new ReqParams();
        // New instances are implicitly immutable so no need to make
        // immutable.
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                ReqParams.class, defaultInstance);
    }

    public static ReqParams getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<ReqParams> PARSER;

    public static com.google.protobuf.Parser<ReqParams> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
