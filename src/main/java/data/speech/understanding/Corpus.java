package data.speech.understanding;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * 数据集
 * </pre>
 */
public  final class Corpus extends
        GeneratedMessageLite<Corpus, Corpus.Builder> implements
        CorpusOrBuilder {
    private int bitField0_;

    private Corpus() {
    }

    public static final int CONTEXT_FIELD_NUMBER = 1;
    private String context_ = "";

    /**
     * <pre>
     * 老模板 "ModelContext-terait:terait:1.0"、新模板 "{"params": {"nlu_corpus_id": "daiem:daim:2.2", "nlu_entity_index_id": "terait:terait:1.0", "nnlm_version": "linear:4.0"}}"
     * </pre>
     *
     * <code>string context = 1;</code>
     */
    @Override
    public String getContext() {
        return context_;
    }

    /**
     * <pre>
     * 老模板 "ModelContext-terait:terait:1.0"、新模板 "{"params": {"nlu_corpus_id": "daiem:daim:2.2", "nlu_entity_index_id": "terait:terait:1.0", "nnlm_version": "linear:4.0"}}"
     * </pre>
     *
     * <code>string context = 1;</code>
     */
    @Override
    public ByteString
    getContextBytes() {
        return ByteString.copyFromUtf8(context_);
    }

    /**
     * <pre>
     * 老模板 "ModelContext-terait:terait:1.0"、新模板 "{"params": {"nlu_corpus_id": "daiem:daim:2.2", "nlu_entity_index_id": "terait:terait:1.0", "nnlm_version": "linear:4.0"}}"
     * </pre>
     *
     * <code>string context = 1;</code>
     */
    private void setContext(
            String value) {
        if (value == null) {
            throw new NullPointerException();
        }

        context_ = value;
    }

    /**
     * <pre>
     * 老模板 "ModelContext-terait:terait:1.0"、新模板 "{"params": {"nlu_corpus_id": "daiem:daim:2.2", "nlu_entity_index_id": "terait:terait:1.0", "nnlm_version": "linear:4.0"}}"
     * </pre>
     *
     * <code>string context = 1;</code>
     */
    private void clearContext() {
        context_ = getDefaultInstance().getContext();
    }

    /**
     * <pre>
     * 老模板 "ModelContext-terait:terait:1.0"、新模板 "{"params": {"nlu_corpus_id": "daiem:daim:2.2", "nlu_entity_index_id": "terait:terait:1.0", "nnlm_version": "linear:4.0"}}"
     * </pre>
     *
     * <code>string context = 1;</code>
     */
    private void setContextBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        context_ = value.toStringUtf8();
    }

    public static final int BOOSTING_TABLE_ID_FIELD_NUMBER = 2;
    private String boostingTableId_ = "";

    /**
     * <pre>
     * 纠错表
     * </pre>
     *
     * <code>string boosting_table_id = 2;</code>
     */
    @Override
    public String getBoostingTableId() {
        return boostingTableId_;
    }

    /**
     * <pre>
     * 纠错表
     * </pre>
     *
     * <code>string boosting_table_id = 2;</code>
     */
    @Override
    public ByteString
    getBoostingTableIdBytes() {
        return ByteString.copyFromUtf8(boostingTableId_);
    }

    /**
     * <pre>
     * 纠错表
     * </pre>
     *
     * <code>string boosting_table_id = 2;</code>
     */
    private void setBoostingTableId(
            String value) {
        if (value == null) {
            throw new NullPointerException();
        }

        boostingTableId_ = value;
    }

    /**
     * <pre>
     * 纠错表
     * </pre>
     *
     * <code>string boosting_table_id = 2;</code>
     */
    private void clearBoostingTableId() {

        boostingTableId_ = getDefaultInstance().getBoostingTableId();
    }

    /**
     * <pre>
     * 纠错表
     * </pre>
     *
     * <code>string boosting_table_id = 2;</code>
     */
    private void setBoostingTableIdBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        boostingTableId_ = value.toStringUtf8();
    }

    public static final int BOOSTING_TABLE_NAME_FIELD_NUMBER = 3;
    private String boostingTableName_ = "";

    /**
     * <pre>
     * 纠错表现名称
     * </pre>
     *
     * <code>string boosting_table_name = 3;</code>
     */
    @Override
    public String getBoostingTableName() {
        return boostingTableName_;
    }

    /**
     * <pre>
     * 纠错表现名称
     * </pre>
     *
     * <code>string boosting_table_name = 3;</code>
     */
    @Override
    public ByteString
    getBoostingTableNameBytes() {
        return ByteString.copyFromUtf8(boostingTableName_);
    }

    /**
     * <pre>
     * 纠错表现名称
     * </pre>
     *
     * <code>string boosting_table_name = 3;</code>
     */
    private void setBoostingTableName(
            String value) {
        if (value == null) {
            throw new NullPointerException();
        }

        boostingTableName_ = value;
    }

    /**
     * <pre>
     * 纠错表现名称
     * </pre>
     *
     * <code>string boosting_table_name = 3;</code>
     */
    private void clearBoostingTableName() {

        boostingTableName_ = getDefaultInstance().getBoostingTableName();
    }

    /**
     * <pre>
     * 纠错表现名称
     * </pre>
     *
     * <code>string boosting_table_name = 3;</code>
     */
    private void setBoostingTableNameBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        boostingTableName_ = value.toStringUtf8();
    }

    public static final int BOOSTING_ID_FIELD_NUMBER = 4;
    private String boostingId_ = "";

    /**
     * <pre>
     * 纠错表id
     * </pre>
     *
     * <code>string boosting_id = 4;</code>
     */
    @Override
    public String getBoostingId() {
        return boostingId_;
    }

    /**
     * <pre>
     * 纠错表id
     * </pre>
     *
     * <code>string boosting_id = 4;</code>
     */
    @Override
    public ByteString
    getBoostingIdBytes() {
        return ByteString.copyFromUtf8(boostingId_);
    }

    /**
     * <pre>
     * 纠错表id
     * </pre>
     *
     * <code>string boosting_id = 4;</code>
     */
    private void setBoostingId(
            String value) {
        if (value == null) {
            throw new NullPointerException();
        }

        boostingId_ = value;
    }

    /**
     * <pre>
     * 纠错表id
     * </pre>
     *
     * <code>string boosting_id = 4;</code>
     */
    private void clearBoostingId() {

        boostingId_ = getDefaultInstance().getBoostingId();
    }

    /**
     * <pre>
     * 纠错表id
     * </pre>
     *
     * <code>string boosting_id = 4;</code>
     */
    private void setBoostingIdBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        boostingId_ = value.toStringUtf8();
    }

    public static final int NNLM_ID_FIELD_NUMBER = 5;
    private String nnlmId_ = "";

    /**
     * <pre>
     * 语言不匹配率模型
     * </pre>
     *
     * <code>string nnlm_id = 5;</code>
     */
    @Override
    public String getNnlmId() {
        return nnlmId_;
    }

    /**
     * <pre>
     * 语言不匹配率模型
     * </pre>
     *
     * <code>string nnlm_id = 5;</code>
     */
    @Override
    public ByteString
    getNnlmIdBytes() {
        return ByteString.copyFromUtf8(nnlmId_);
    }

    /**
     * <pre>
     * 语言不匹配率模型
     * </pre>
     *
     * <code>string nnlm_id = 5;</code>
     */
    private void setNnlmId(
            String value) {
        if (value == null) {
            throw new NullPointerException();
        }

        nnlmId_ = value;
    }

    /**
     * <pre>
     * 语言不匹配率模型
     * </pre>
     *
     * <code>string nnlm_id = 5;</code>
     */
    private void clearNnlmId() {

        nnlmId_ = getDefaultInstance().getNnlmId();
    }

    /**
     * <pre>
     * 语言不匹配率模型
     * </pre>
     *
     * <code>string nnlm_id = 5;</code>
     */
    private void setNnlmIdBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        nnlmId_ = value.toStringUtf8();
    }

    public static final int CORRECT_TABLE_ID_FIELD_NUMBER = 6;
    private String correctTableId_ = "";

    /**
     * <pre>
     * 纠错表id，用于纠错表筛选
     * </pre>
     *
     * <code>string correct_table_id = 6;</code>
     */
    @Override
    public String getCorrectTableId() {
        return correctTableId_;
    }

    /**
     * <pre>
     * 纠错表id，用于纠错表筛选
     * </pre>
     *
     * <code>string correct_table_id = 6;</code>
     */
    @Override
    public ByteString
    getCorrectTableIdBytes() {
        return ByteString.copyFromUtf8(correctTableId_);
    }

    /**
     * <pre>
     * 纠错表id，用于纠错表筛选
     * </pre>
     *
     * <code>string correct_table_id = 6;</code>
     */
    private void setCorrectTableId(
            String value) {
        if (value == null) {
            throw new NullPointerException();
        }

        correctTableId_ = value;
    }

    /**
     * <pre>
     * 纠错表id，用于纠错表筛选
     * </pre>
     *
     * <code>string correct_table_id = 6;</code>
     */
    private void clearCorrectTableId() {

        correctTableId_ = getDefaultInstance().getCorrectTableId();
    }

    /**
     * <pre>
     * 纠错表id，用于纠错表筛选
     * </pre>
     *
     * <code>string correct_table_id = 6;</code>
     */
    private void setCorrectTableIdBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        correctTableId_ = value.toStringUtf8();
    }

    public static final int CORRECT_TABLE_NAME_FIELD_NUMBER = 7;
    private String correctTableName_ = "";

    /**
     * <pre>
     * 纠错表名称（界面显示）
     * </pre>
     *
     * <code>string correct_table_name = 7;</code>
     */
    @Override
    public String getCorrectTableName() {
        return correctTableName_;
    }

    /**
     * <pre>
     * 纠错表名称（界面显示）
     * </pre>
     *
     * <code>string correct_table_name = 7;</code>
     */
    @Override
    public ByteString
    getCorrectTableNameBytes() {
        return ByteString.copyFromUtf8(correctTableName_);
    }

    /**
     * <pre>
     * 纠错表名称（界面显示）
     * </pre>
     *
     * <code>string correct_table_name = 7;</code>
     */
    private void setCorrectTableName(
            String value) {
        if (value == null) {
            throw new NullPointerException();
        }

        correctTableName_ = value;
    }

    /**
     * <pre>
     * 纠错表名称（界面显示）
     * </pre>
     *
     * <code>string correct_table_name = 7;</code>
     */
    private void clearCorrectTableName() {

        correctTableName_ = getDefaultInstance().getCorrectTableName();
    }

    /**
     * <pre>
     * 纠错表名称（界面显示）
     * </pre>
     *
     * <code>string correct_table_name = 7;</code>
     */
    private void setCorrectTableNameBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        correctTableName_ = value.toStringUtf8();
    }

    public static final int PUNC_HOT_WORDS_FIELD_NUMBER = 8;
    private String puncHotWords_ = "";

    /**
     * <pre>
     * 求标点的词，用于 dal 求标点
     * </pre>
     *
     * <code>string punc_hot_words = 8;</code>
     */
    @Override
    public String getPuncHotWords() {
        return puncHotWords_;
    }

    /**
     * <pre>
     * 求标点的词，用于 dal 求标点
     * </pre>
     *
     * <code>string punc_hot_words = 8;</code>
     */
    @Override
    public ByteString
    getPuncHotWordsBytes() {
        return ByteString.copyFromUtf8(puncHotWords_);
    }

    /**
     * <pre>
     * 求标点的词，用于 dal 求标点
     * </pre>
     *
     * <code>string punc_hot_words = 8;</code>
     */
    private void setPuncHotWords(
            String value) {
        if (value == null) {
            throw new NullPointerException();
        }

        puncHotWords_ = value;
    }

    /**
     * <pre>
     * 求标点的词，用于 dal 求标点
     * </pre>
     *
     * <code>string punc_hot_words = 8;</code>
     */
    private void clearPuncHotWords() {

        puncHotWords_ = getDefaultInstance().getPuncHotWords();
    }

    /**
     * <pre>
     * 求标点的词，用于 dal 求标点
     * </pre>
     *
     * <code>string punc_hot_words = 8;</code>
     */
    private void setPuncHotWordsBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        puncHotWords_ = value.toStringUtf8();
    }

    public static final int HOT_WORDS_LIST_FIELD_NUMBER = 9;
    private Internal.ProtobufList<String> hotWordsList_ = GeneratedMessageLite.emptyProtobufList();

    /**
     * <pre>
     * 上传的纠错文本，用于 DAL 提炼纠错词
     * </pre>
     *
     * <code>repeated string hot_words_list = 9;</code>
     */
    @Override
    public List<String>
    getHotWordsListList() {
        return hotWordsList_;
    }

    /**
     * <pre>
     * 上传的纠错文本，用于 DAL 提炼纠错词
     * </pre>
     *
     * <code>repeated string hot_words_list = 9;</code>
     */
    @Override
    public int getHotWordsListCount() {
        return hotWordsList_.size();
    }

    /**
     * <pre>
     * 上传的纠错文本，用于 DAL 提炼纠错词
     * </pre>
     *
     * <code>repeated string hot_words_list = 9;</code>
     */
    @Override
    public String getHotWordsList(int index) {
        return hotWordsList_.get(index);
    }

    /**
     * <pre>
     * 上传的纠错文本，用于 DAL 提炼纠错词
     * </pre>
     *
     * <code>repeated string hot_words_list = 9;</code>
     */
    @Override
    public ByteString
    getHotWordsListBytes(int index) {
        return ByteString.copyFromUtf8(
                hotWordsList_.get(index));
    }

    private void ensureHotWordsListIsMutable() {
        Internal.ProtobufList<String> tmp = hotWordsList_;
        if (!tmp.isModifiable()) {
            hotWordsList_ =
                    GeneratedMessageLite.mutableCopy(tmp);
        }
    }

    /**
     * <pre>
     * 上传的纠错文本，用于 DAL 提炼纠错词
     * </pre>
     *
     * <code>repeated string hot_words_list = 9;</code>
     */
    private void setHotWordsList(
            int index, String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        ensureHotWordsListIsMutable();
        hotWordsList_.set(index, value);
    }

    /**
     * <pre>
     * 上传的纠错文本，用于 DAL 提炼纠错词
     * </pre>
     *
     * <code>repeated string hot_words_list = 9;</code>
     */
    private void addHotWordsList(
            String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        ensureHotWordsListIsMutable();
        hotWordsList_.add(value);
    }

    /**
     * <pre>
     * 上传的纠错文本，用于 DAL 提炼纠错词
     * </pre>
     *
     * <code>repeated string hot_words_list = 9;</code>
     */
    private void addAllHotWordsList(
            Iterable<String> values) {
        ensureHotWordsListIsMutable();
        AbstractMessageLite.addAll(
                values, hotWordsList_);
    }

    /**
     * <pre>
     * 上传的纠错文本，用于 DAL 提炼纠错词
     * </pre>
     *
     * <code>repeated string hot_words_list = 9;</code>
     */
    private void clearHotWordsList() {
        hotWordsList_ = GeneratedMessageLite.emptyProtobufList();
    }

    /**
     * <pre>
     * 上传的纠错文本，用于 DAL 提炼纠错词
     * </pre>
     *
     * <code>repeated string hot_words_list = 9;</code>
     */
    private void addHotWordsListBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        ensureHotWordsListIsMutable();
        hotWordsList_.add(value.toStringUtf8());
    }

    public static final int GLOSSARY_LIST_FIELD_NUMBER = 10;
    private static final class GlossaryListDefaultEntryHolder {
        static final MapEntryLite<
                String, String> defaultEntry =
                MapEntryLite
                .<String, String>newDefaultInstance(
                        WireFormat.FieldType.STRING,
                        "",
                        WireFormat.FieldType.STRING,
                        "");
    }
    private MapFieldLite<
            String, String> glossaryList_ = MapFieldLite.emptyMapField();

    private MapFieldLite<String, String>
    internalGetGlossaryList() {
        return glossaryList_;
    }

    private MapFieldLite<String, String>
    internalGetMutableGlossaryList() {
        if (!glossaryList_.isMutable()) {
            glossaryList_ = glossaryList_.mutableCopy();
        }
        return glossaryList_;
    }

    @Override
    public int getGlossaryListCount() {
        return internalGetGlossaryList().size();
    }

    @Override
    public boolean containsGlossaryList(
            String key) {
        if (key == null) {
            throw new NullPointerException();
        }

        return internalGetGlossaryList().containsKey(key);
    }

    /**
     * Use {@link #getGlossaryListMap()} instead.
     */
    @Override
    @Deprecated
    public Map<String, String> getGlossaryList() {
        return getGlossaryListMap();
    }

    @Override
    public Map<String, String> getGlossaryListMap() {
        return Collections.unmodifiableMap(
                internalGetGlossaryList());
    }

    @Override
    public String getGlossaryListOrDefault(
            String key,
            String defaultValue) {
        if (key == null) {
            throw new NullPointerException();
        }

        Map<String, String> map =
                internalGetGlossaryList();
        return map.containsKey(key) ? map.get(key) : defaultValue;
    }

    @Override
    public String getGlossaryListOrThrow(
            String key) {
        if (key == null) {
            throw new NullPointerException();
        }

        Map<String, String> map =
                internalGetGlossaryList();
        if (!map.containsKey(key)) {
            throw new IllegalArgumentException();
        }
        return map.get(key);
    }

    private Map<String, String>
    getMutableGlossaryListMap() {
        return internalGetMutableGlossaryList();
    }

    public static final int SHOW_MATCH_HOT_WORDS_FIELD_NUMBER = 61;
    private boolean showMatchHotWords_;

    /**
     * <pre>
     * 展示匹配到的热词
     * </pre>
     *
     * <code>optional bool show_match_hot_words = 61;</code>
     */
    @Override
    public boolean hasShowMatchHotWords() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <pre>
     * 展示匹配到的热词
     * </pre>
     *
     * <code>optional bool show_match_hot_words = 61;</code>
     */
    @Override
    public boolean getShowMatchHotWords() {
        return showMatchHotWords_;
    }

    /**
     * <pre>
     * 展示匹配到的热词
     * </pre>
     *
     * <code>optional bool show_match_hot_words = 61;</code>
     */
    private void setShowMatchHotWords(boolean value) {
        bitField0_ |= 0x00000001;
        showMatchHotWords_ = value;
    }

    /**
     * <pre>
     * 展示匹配到的热词
     * </pre>
     *
     * <code>optional bool show_match_hot_words = 61;</code>
     */
    private void clearShowMatchHotWords() {
        bitField0_ = (bitField0_ & ~0x00000001);
        showMatchHotWords_ = false;
    }

    public static final int SHOW_ALL_MATCH_HOT_WORDS_FIELD_NUMBER = 62;
    private boolean showAllMatchHotWords_;

    /**
     * <pre>
     * 展示所有匹配到的热词
     * </pre>
     *
     * <code>optional bool show_all_match_hot_words = 62;</code>
     */
    @Override
    public boolean hasShowAllMatchHotWords() {
        return ((bitField0_ & 0x00000002) != 0);
    }

    /**
     * <pre>
     * 展示所有匹配到的热词
     * </pre>
     *
     * <code>optional bool show_all_match_hot_words = 62;</code>
     */
    @Override
    public boolean getShowAllMatchHotWords() {
        return showAllMatchHotWords_;
    }

    /**
     * <pre>
     * 展示所有匹配到的热词
     * </pre>
     *
     * <code>optional bool show_all_match_hot_words = 62;</code>
     */
    private void setShowAllMatchHotWords(boolean value) {
        bitField0_ |= 0x00000002;
        showAllMatchHotWords_ = value;
    }

    /**
     * <pre>
     * 展示所有匹配到的热词
     * </pre>
     *
     * <code>optional bool show_all_match_hot_words = 62;</code>
     */
    private void clearShowAllMatchHotWords() {
        bitField0_ = (bitField0_ & ~0x00000002);
        showAllMatchHotWords_ = false;
    }

    public static final int SHOW_EFFECTIVE_HOT_WORDS_FIELD_NUMBER = 63;
    private boolean showEffectiveHotWords_;

    /**
     * <pre>
     * 展示生效的热词
     * </pre>
     *
     * <code>optional bool show_effective_hot_words = 63;</code>
     */
    @Override
    public boolean hasShowEffectiveHotWords() {
        return ((bitField0_ & 0x00000004) != 0);
    }

    /**
     * <pre>
     * 展示生效的热词
     * </pre>
     *
     * <code>optional bool show_effective_hot_words = 63;</code>
     */
    @Override
    public boolean getShowEffectiveHotWords() {
        return showEffectiveHotWords_;
    }

    /**
     * <pre>
     * 展示生效的热词
     * </pre>
     *
     * <code>optional bool show_effective_hot_words = 63;</code>
     */
    private void setShowEffectiveHotWords(boolean value) {
        bitField0_ |= 0x00000004;
        showEffectiveHotWords_ = value;
    }

    /**
     * <pre>
     * 展示生效的热词
     * </pre>
     *
     * <code>optional bool show_effective_hot_words = 63;</code>
     */
    private void clearShowEffectiveHotWords() {
        bitField0_ = (bitField0_ & ~0x00000004);
        showEffectiveHotWords_ = false;
    }

    public static Corpus parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static Corpus parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Corpus parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static Corpus parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Corpus parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static Corpus parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Corpus parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static Corpus parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static Corpus parseDelimitedFrom(InputStream input)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static Corpus parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return parseDelimitedFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static Corpus parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static Corpus parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(Corpus prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * <pre>
     * 数据集
     * </pre>
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    Corpus, Builder> implements
            CorpusOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        /**
         * <pre>
         * 老模板 "ModelContext-terait:terait:1.0"、新模板 "{"params": {"nlu_corpus_id": "daiem:daim:2.2", "nlu_entity_index_id": "terait:terait:1.0", "nnlm_version": "linear:4.0"}}"
         * </pre>
         *
         * <code>string context = 1;</code>
         */
        @Override
        public String getContext() {
            return instance.getContext();
        }

        /**
         * <pre>
         * 老模板 "ModelContext-terait:terait:1.0"、新模板 "{"params": {"nlu_corpus_id": "daiem:daim:2.2", "nlu_entity_index_id": "terait:terait:1.0", "nnlm_version": "linear:4.0"}}"
         * </pre>
         *
         * <code>string context = 1;</code>
         */
        @Override
        public ByteString
        getContextBytes() {
            return instance.getContextBytes();
        }

        /**
         * <pre>
         * 老模板 "ModelContext-terait:terait:1.0"、新模板 "{"params": {"nlu_corpus_id": "daiem:daim:2.2", "nlu_entity_index_id": "terait:terait:1.0", "nnlm_version": "linear:4.0"}}"
         * </pre>
         *
         * <code>string context = 1;</code>
         */
        public Builder setContext(
                String value) {
            copyOnWrite();
            instance.setContext(value);
            return this;
        }

        /**
         * <pre>
         * 老模板 "ModelContext-terait:terait:1.0"、新模板 "{"params": {"nlu_corpus_id": "daiem:daim:2.2", "nlu_entity_index_id": "terait:terait:1.0", "nnlm_version": "linear:4.0"}}"
         * </pre>
         *
         * <code>string context = 1;</code>
         */
        public Builder clearContext() {
            copyOnWrite();
            instance.clearContext();
            return this;
        }

        /**
         * <pre>
         * 老模板 "ModelContext-terait:terait:1.0"、新模板 "{"params": {"nlu_corpus_id": "daiem:daim:2.2", "nlu_entity_index_id": "terait:terait:1.0", "nnlm_version": "linear:4.0"}}"
         * </pre>
         *
         * <code>string context = 1;</code>
         */
        public Builder setContextBytes(
                ByteString value) {
            copyOnWrite();
            instance.setContextBytes(value);
            return this;
        }


        /**
         * <pre>
         * 纠错表
         * </pre>
         *
         * <code>string boosting_table_id = 2;</code>
         */
        @Override
        public String getBoostingTableId() {
            return instance.getBoostingTableId();
        }

        /**
         * <pre>
         * 纠错表
         * </pre>
         *
         * <code>string boosting_table_id = 2;</code>
         */
        @Override
        public ByteString
        getBoostingTableIdBytes() {
            return instance.getBoostingTableIdBytes();
        }

        /**
         * <pre>
         * 纠错表
         * </pre>
         *
         * <code>string boosting_table_id = 2;</code>
         */
        public Builder setBoostingTableId(
                String value) {
            copyOnWrite();
            instance.setBoostingTableId(value);
            return this;
        }

        /**
         * <pre>
         * 纠错表
         * </pre>
         *
         * <code>string boosting_table_id = 2;</code>
         */
        public Builder clearBoostingTableId() {
            copyOnWrite();
            instance.clearBoostingTableId();
            return this;
        }

        /**
         * <pre>
         * 纠错表
         * </pre>
         *
         * <code>string boosting_table_id = 2;</code>
         */
        public Builder setBoostingTableIdBytes(
                ByteString value) {
            copyOnWrite();
            instance.setBoostingTableIdBytes(value);
            return this;
        }


        /**
         * <pre>
         * 纠错表现名称
         * </pre>
         *
         * <code>string boosting_table_name = 3;</code>
         */
        @Override
        public String getBoostingTableName() {
            return instance.getBoostingTableName();
        }

        /**
         * <pre>
         * 纠错表现名称
         * </pre>
         *
         * <code>string boosting_table_name = 3;</code>
         */
        @Override
        public ByteString
        getBoostingTableNameBytes() {
            return instance.getBoostingTableNameBytes();
        }

        /**
         * <pre>
         * 纠错表现名称
         * </pre>
         *
         * <code>string boosting_table_name = 3;</code>
         */
        public Builder setBoostingTableName(
                String value) {
            copyOnWrite();
            instance.setBoostingTableName(value);
            return this;
        }

        /**
         * <pre>
         * 纠错表现名称
         * </pre>
         *
         * <code>string boosting_table_name = 3;</code>
         */
        public Builder clearBoostingTableName() {
            copyOnWrite();
            instance.clearBoostingTableName();
            return this;
        }

        /**
         * <pre>
         * 纠错表现名称
         * </pre>
         *
         * <code>string boosting_table_name = 3;</code>
         */
        public Builder setBoostingTableNameBytes(
                ByteString value) {
            copyOnWrite();
            instance.setBoostingTableNameBytes(value);
            return this;
        }


        /**
         * <pre>
         * 纠错表id
         * </pre>
         *
         * <code>string boosting_id = 4;</code>
         */
        @Override
        public String getBoostingId() {
            return instance.getBoostingId();
        }

        /**
         * <pre>
         * 纠错表id
         * </pre>
         *
         * <code>string boosting_id = 4;</code>
         */
        @Override
        public ByteString
        getBoostingIdBytes() {
            return instance.getBoostingIdBytes();
        }

        /**
         * <pre>
         * 纠错表id
         * </pre>
         *
         * <code>string boosting_id = 4;</code>
         */
        public Builder setBoostingId(
                String value) {
            copyOnWrite();
            instance.setBoostingId(value);
            return this;
        }

        /**
         * <pre>
         * 纠错表id
         * </pre>
         *
         * <code>string boosting_id = 4;</code>
         */
        public Builder clearBoostingId() {
            copyOnWrite();
            instance.clearBoostingId();
            return this;
        }

        /**
         * <pre>
         * 纠错表id
         * </pre>
         *
         * <code>string boosting_id = 4;</code>
         */
        public Builder setBoostingIdBytes(
                ByteString value) {
            copyOnWrite();
            instance.setBoostingIdBytes(value);
            return this;
        }


        /**
         * <pre>
         * 语言不匹配率模型
         * </pre>
         *
         * <code>string nnlm_id = 5;</code>
         */
        @Override
        public String getNnlmId() {
            return instance.getNnlmId();
        }

        /**
         * <pre>
         * 语言不匹配率模型
         * </pre>
         *
         * <code>string nnlm_id = 5;</code>
         */
        @Override
        public ByteString
        getNnlmIdBytes() {
            return instance.getNnlmIdBytes();
        }

        /**
         * <pre>
         * 语言不匹配率模型
         * </pre>
         *
         * <code>string nnlm_id = 5;</code>
         */
        public Builder setNnlmId(
                String value) {
            copyOnWrite();
            instance.setNnlmId(value);
            return this;
        }

        /**
         * <pre>
         * 语言不匹配率模型
         * </pre>
         *
         * <code>string nnlm_id = 5;</code>
         */
        public Builder clearNnlmId() {
            copyOnWrite();
            instance.clearNnlmId();
            return this;
        }

        /**
         * <pre>
         * 语言不匹配率模型
         * </pre>
         *
         * <code>string nnlm_id = 5;</code>
         */
        public Builder setNnlmIdBytes(
                ByteString value) {
            copyOnWrite();
            instance.setNnlmIdBytes(value);
            return this;
        }


        /**
         * <pre>
         * 纠错表id，用于纠错表筛选
         * </pre>
         *
         * <code>string correct_table_id = 6;</code>
         */
        @Override
        public String getCorrectTableId() {
            return instance.getCorrectTableId();
        }

        /**
         * <pre>
         * 纠错表id，用于纠错表筛选
         * </pre>
         *
         * <code>string correct_table_id = 6;</code>
         */
        @Override
        public ByteString
        getCorrectTableIdBytes() {
            return instance.getCorrectTableIdBytes();
        }

        /**
         * <pre>
         * 纠错表id，用于纠错表筛选
         * </pre>
         *
         * <code>string correct_table_id = 6;</code>
         */
        public Builder setCorrectTableId(
                String value) {
            copyOnWrite();
            instance.setCorrectTableId(value);
            return this;
        }

        /**
         * <pre>
         * 纠错表id，用于纠错表筛选
         * </pre>
         *
         * <code>string correct_table_id = 6;</code>
         */
        public Builder clearCorrectTableId() {
            copyOnWrite();
            instance.clearCorrectTableId();
            return this;
        }

        /**
         * <pre>
         * 纠错表id，用于纠错表筛选
         * </pre>
         *
         * <code>string correct_table_id = 6;</code>
         */
        public Builder setCorrectTableIdBytes(
                ByteString value) {
            copyOnWrite();
            instance.setCorrectTableIdBytes(value);
            return this;
        }


        /**
         * <pre>
         * 纠错表名称（界面显示）
         * </pre>
         *
         * <code>string correct_table_name = 7;</code>
         */
        @Override
        public String getCorrectTableName() {
            return instance.getCorrectTableName();
        }

        /**
         * <pre>
         * 纠错表名称（界面显示）
         * </pre>
         *
         * <code>string correct_table_name = 7;</code>
         */
        @Override
        public ByteString
        getCorrectTableNameBytes() {
            return instance.getCorrectTableNameBytes();
        }

        /**
         * <pre>
         * 纠错表名称（界面显示）
         * </pre>
         *
         * <code>string correct_table_name = 7;</code>
         */
        public Builder setCorrectTableName(
                String value) {
            copyOnWrite();
            instance.setCorrectTableName(value);
            return this;
        }

        /**
         * <pre>
         * 纠错表名称（界面显示）
         * </pre>
         *
         * <code>string correct_table_name = 7;</code>
         */
        public Builder clearCorrectTableName() {
            copyOnWrite();
            instance.clearCorrectTableName();
            return this;
        }

        /**
         * <pre>
         * 纠错表名称（界面显示）
         * </pre>
         *
         * <code>string correct_table_name = 7;</code>
         */
        public Builder setCorrectTableNameBytes(
                ByteString value) {
            copyOnWrite();
            instance.setCorrectTableNameBytes(value);
            return this;
        }


        /**
         * <pre>
         * 求标点的词，用于 dal 求标点
         * </pre>
         *
         * <code>string punc_hot_words = 8;</code>
         */
        @Override
        public String getPuncHotWords() {
            return instance.getPuncHotWords();
        }

        /**
         * <pre>
         * 求标点的词，用于 dal 求标点
         * </pre>
         *
         * <code>string punc_hot_words = 8;</code>
         */
        @Override
        public ByteString
        getPuncHotWordsBytes() {
            return instance.getPuncHotWordsBytes();
        }

        /**
         * <pre>
         * 求标点的词，用于 dal 求标点
         * </pre>
         *
         * <code>string punc_hot_words = 8;</code>
         */
        public Builder setPuncHotWords(
                String value) {
            copyOnWrite();
            instance.setPuncHotWords(value);
            return this;
        }

        /**
         * <pre>
         * 求标点的词，用于 dal 求标点
         * </pre>
         *
         * <code>string punc_hot_words = 8;</code>
         */
        public Builder clearPuncHotWords() {
            copyOnWrite();
            instance.clearPuncHotWords();
            return this;
        }

        /**
         * <pre>
         * 求标点的词，用于 dal 求标点
         * </pre>
         *
         * <code>string punc_hot_words = 8;</code>
         */
        public Builder setPuncHotWordsBytes(
                ByteString value) {
            copyOnWrite();
            instance.setPuncHotWordsBytes(value);
            return this;
        }


        /**
         * <pre>
         * 上传的纠错文本，用于 DAL 提炼纠错词
         * </pre>
         *
         * <code>repeated string hot_words_list = 9;</code>
         */
        @Override
        public List<String>
        getHotWordsListList() {
            return Collections.unmodifiableList(
                    instance.getHotWordsListList());
        }
        /**
         * <pre>
         * 上传的纠错文本，用于 DAL 提炼纠错词
         * </pre>
         *
         * <code>repeated string hot_words_list = 9;</code>
         */
        @Override
        public int getHotWordsListCount() {
            return instance.getHotWordsListCount();
        }
        /**
         * <pre>
         * 上传的纠错文本，用于 DAL 提炼纠错词
         * </pre>
         *
         * <code>repeated string hot_words_list = 9;</code>
         */
        @Override
        public String getHotWordsList(int index) {
            return instance.getHotWordsList(index);
        }
        /**
         * <pre>
         * 上传的纠错文本，用于 DAL 提炼纠错词
         * </pre>
         *
         * <code>repeated string hot_words_list = 9;</code>
         */
        @Override
        public ByteString
        getHotWordsListBytes(int index) {
            return instance.getHotWordsListBytes(index);
        }
        /**
         * <pre>
         * 上传的纠错文本，用于 DAL 提炼纠错词
         * </pre>
         *
         * <code>repeated string hot_words_list = 9;</code>
         */
        public Builder setHotWordsList(
                int index, String value) {
            copyOnWrite();
            instance.setHotWordsList(
                    index, value);
            return this;
        }
        /**
         * <pre>
         * 上传的纠错文本，用于 DAL 提炼纠错词
         * </pre>
         *
         * <code>repeated string hot_words_list = 9;</code>
         */
        public Builder addHotWordsList(
                String value) {
            copyOnWrite();
            instance.addHotWordsList(value);
            return this;
        }
        /**
         * <pre>
         * 上传的纠错文本，用于 DAL 提炼纠错词
         * </pre>
         *
         * <code>repeated string hot_words_list = 9;</code>
         */
        public Builder addAllHotWordsList(
                Iterable<String> values) {
            copyOnWrite();
            instance.addAllHotWordsList(
                    values);
            return this;
        }
        /**
         * <pre>
         * 上传的纠错文本，用于 DAL 提炼纠错词
         * </pre>
         *
         * <code>repeated string hot_words_list = 9;</code>
         */
        public Builder clearHotWordsList() {
            copyOnWrite();
            instance.clearHotWordsList();
            return this;
        }
        /**
         * <pre>
         * 上传的纠错文本，用于 DAL 提炼纠错词
         * </pre>
         *
         * <code>repeated string hot_words_list = 9;</code>
         */
        public Builder addHotWordsListBytes(
                ByteString value) {
            copyOnWrite();
            instance.addHotWordsListBytes(value);
            return this;
        }


        @Override
        public int getGlossaryListCount() {
            return instance.getGlossaryListMap().size();
        }
        @Override
        public boolean containsGlossaryList(
                String key) {
            if (key == null) {
                throw new NullPointerException();
            }
            return instance.getGlossaryListMap().containsKey(key);
        }

        public Builder clearGlossaryList() {
            copyOnWrite();
            instance.getMutableGlossaryListMap().clear();
            return this;
        }
        public Builder removeGlossaryList(
                String key) {
            if (key == null) {
                throw new NullPointerException();
            }
            copyOnWrite();
            instance.getMutableGlossaryListMap().remove(key);
            return this;
        }

        /**
         * Use {@link #getGlossaryListMap()} instead.
         */
        @Override
        @Deprecated
        public Map<String, String> getGlossaryList() {
            return getGlossaryListMap();
        }
        @Override
        public Map<String, String> getGlossaryListMap() {
            return Collections.unmodifiableMap(
                    instance.getGlossaryListMap());
        }
        @Override
        public String getGlossaryListOrDefault(
                String key,
                String defaultValue) {
            if (key == null) {
                throw new NullPointerException();
            }
            Map<String, String> map =
                    instance.getGlossaryListMap();
            return map.containsKey(key) ? map.get(key) : defaultValue;
        }
        @Override
        public String getGlossaryListOrThrow(
                String key) {
            if (key == null) {
                throw new NullPointerException();
            }
            Map<String, String> map =
                    instance.getGlossaryListMap();
            if (!map.containsKey(key)) {
                throw new IllegalArgumentException();
            }
            return map.get(key);
        }

        public Builder putGlossaryList(
                String key,
                String value) {
            if (key == null) { throw new NullPointerException(); }
            if (value == null) { throw new NullPointerException(); }

            copyOnWrite();
            instance.getMutableGlossaryListMap().put(key, value);
            return this;
        }
        public Builder putAllGlossaryList(
                Map<String, String> values) {
            copyOnWrite();
            instance.getMutableGlossaryListMap().putAll(values);
            return this;
        }


        /**
         * <pre>
         * 展示匹配到的热词
         * </pre>
         *
         * <code>optional bool show_match_hot_words = 61;</code>
         */
        @Override
        public boolean hasShowMatchHotWords() {
            return instance.hasShowMatchHotWords();
        }

        /**
         * <pre>
         * 展示匹配到的热词
         * </pre>
         *
         * <code>optional bool show_match_hot_words = 61;</code>
         */
        @Override
        public boolean getShowMatchHotWords() {
            return instance.getShowMatchHotWords();
        }

        /**
         * <pre>
         * 展示匹配到的热词
         * </pre>
         *
         * <code>optional bool show_match_hot_words = 61;</code>
         */
        public Builder setShowMatchHotWords(boolean value) {
            copyOnWrite();
            instance.setShowMatchHotWords(value);
            return this;
        }

        /**
         * <pre>
         * 展示匹配到的热词
         * </pre>
         *
         * <code>optional bool show_match_hot_words = 61;</code>
         */
        public Builder clearShowMatchHotWords() {
            copyOnWrite();
            instance.clearShowMatchHotWords();
            return this;
        }


        /**
         * <pre>
         * 展示所有匹配到的热词
         * </pre>
         *
         * <code>optional bool show_all_match_hot_words = 62;</code>
         */
        @Override
        public boolean hasShowAllMatchHotWords() {
            return instance.hasShowAllMatchHotWords();
        }

        /**
         * <pre>
         * 展示所有匹配到的热词
         * </pre>
         *
         * <code>optional bool show_all_match_hot_words = 62;</code>
         */
        @Override
        public boolean getShowAllMatchHotWords() {
            return instance.getShowAllMatchHotWords();
        }

        /**
         * <pre>
         * 展示所有匹配到的热词
         * </pre>
         *
         * <code>optional bool show_all_match_hot_words = 62;</code>
         */
        public Builder setShowAllMatchHotWords(boolean value) {
            copyOnWrite();
            instance.setShowAllMatchHotWords(value);
            return this;
        }

        /**
         * <pre>
         * 展示所有匹配到的热词
         * </pre>
         *
         * <code>optional bool show_all_match_hot_words = 62;</code>
         */
        public Builder clearShowAllMatchHotWords() {
            copyOnWrite();
            instance.clearShowAllMatchHotWords();
            return this;
        }


        /**
         * <pre>
         * 展示生效的热词
         * </pre>
         *
         * <code>optional bool show_effective_hot_words = 63;</code>
         */
        @Override
        public boolean hasShowEffectiveHotWords() {
            return instance.hasShowEffectiveHotWords();
        }

        /**
         * <pre>
         * 展示生效的热词
         * </pre>
         *
         * <code>optional bool show_effective_hot_words = 63;</code>
         */
        @Override
        public boolean getShowEffectiveHotWords() {
            return instance.getShowEffectiveHotWords();
        }

        /**
         * <pre>
         * 展示生效的热词
         * </pre>
         *
         * <code>optional bool show_effective_hot_words = 63;</code>
         */
        public Builder setShowEffectiveHotWords(boolean value) {
            copyOnWrite();
            instance.setShowEffectiveHotWords(value);
            return this;
        }

        /**
         * <pre>
         * 展示生效的热词
         * </pre>
         *
         * <code>optional bool show_effective_hot_words = 63;</code>
         */
        public Builder clearShowEffectiveHotWords() {
            copyOnWrite();
            instance.clearShowEffectiveHotWords();
            return this;
        }
    }
    @SuppressWarnings({"unchecked", "fallthrough"})
    @Override
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new Corpus();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "bitField0_",
                        "context_",
                        "boostingTableId_",
                        "boostingTableName_",
                        "boostingId_",
                        "nnlmId_",
                        "correctTableId_",
                        "correctTableName_",
                        "puncHotWords_",
                        "hotWordsList_",
                        "glossaryList_",
                        GlossaryListDefaultEntryHolder.defaultEntry,
                        "showMatchHotWords_",
                        "showAllMatchHotWords_",
                        "showEffectiveHotWords_",
                };
                String info =
                        "\u0000\r\u0000\u0001\u0001?\r\u0001\u0001\u0000"
                        + "\u0001\u0208\u0002\u0208\u0003\u0208\u0004\u0208\u0005\u0208\u0006\u0208\u0007"
                        + "\u0208\b\u0208\t\u021a\n2=\u1007\u0000>\u1007\u0001?\u1007\u0002";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<Corpus> parser = PARSER;
                if (parser == null) {
                    synchronized (Corpus.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<Corpus>(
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


    private static final Corpus DEFAULT_INSTANCE;
    static {
        Corpus defaultInstance = new Corpus();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                Corpus.class, defaultInstance);
    }

    public static Corpus getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<Corpus> PARSER;

    public static Parser<Corpus> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
