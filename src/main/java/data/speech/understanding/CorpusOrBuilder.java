package data.speech.understanding;

import com.google.protobuf.ByteString;
import java.util.List;
import java.util.Map;

/**
 * Read side shared by Corpus and its Builder.
 */
public interface CorpusOrBuilder extends com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>string context = 1;</code>
     */
    String getContext();

    /**
     * <code>string context = 1;</code>
     */
    ByteString getContextBytes();

    /**
     * <code>string boosting_table_id = 2;</code>
     */
    String getBoostingTableId();

    /**
     * <code>string boosting_table_id = 2;</code>
     */
    ByteString getBoostingTableIdBytes();

    /**
     * <code>string boosting_table_name = 3;</code>
     */
    String getBoostingTableName();

    /**
     * <code>string boosting_table_name = 3;</code>
     */
    ByteString getBoostingTableNameBytes();

    /**
     * <code>string boosting_id = 4;</code>
     */
    String getBoostingId();

    /**
     * <code>string boosting_id = 4;</code>
     */
    ByteString getBoostingIdBytes();

    /**
     * <code>string nnlm_id = 5;</code>
     */
    String getNnlmId();

    /**
     * <code>string nnlm_id = 5;</code>
     */
    ByteString getNnlmIdBytes();

    /**
     * <code>string correct_table_id = 6;</code>
     */
    String getCorrectTableId();

    /**
     * <code>string correct_table_id = 6;</code>
     */
    ByteString getCorrectTableIdBytes();

    /**
     * <code>string correct_table_name = 7;</code>
     */
    String getCorrectTableName();

    /**
     * <code>string correct_table_name = 7;</code>
     */
    ByteString getCorrectTableNameBytes();

    /**
     * <code>string punc_hot_words = 8;</code>
     */
    String getPuncHotWords();

    /**
     * <code>string punc_hot_words = 8;</code>
     */
    ByteString getPuncHotWordsBytes();

    /**
     * <code>repeated string hot_words_list = 9;</code>
     */
    List<String> getHotWordsListList();

    /**
     * <code>repeated string hot_words_list = 9;</code>
     */
    int getHotWordsListCount();

    /**
     * <code>repeated string hot_words_list = 9;</code>
     */
    String getHotWordsList(int index);

    /**
     * <code>repeated string hot_words_list = 9;</code>
     */
    ByteString getHotWordsListBytes(int index);

    int getGlossaryListCount();

    boolean containsGlossaryList(String key);

    @Deprecated
    Map<String, String> getGlossaryList();

    Map<String, String> getGlossaryListMap();

    String getGlossaryListOrDefault(String key, String defaultValue);

    String getGlossaryListOrThrow(String key);

    /**
     * <code>optional bool show_match_hot_words = 61;</code>
     */
    boolean hasShowMatchHotWords();

    /**
     * <code>optional bool show_match_hot_words = 61;</code>
     */
    boolean getShowMatchHotWords();

    /**
     * <code>optional bool show_all_match_hot_words = 62;</code>
     */
    boolean hasShowAllMatchHotWords();

    /**
     * <code>optional bool show_all_match_hot_words = 62;</code>
     */
    boolean getShowAllMatchHotWords();

    /**
     * <code>optional bool show_effective_hot_words = 63;</code>
     */
    boolean hasShowEffectiveHotWords();

    /**
     * <code>optional bool show_effective_hot_words = 63;</code>
     */
    boolean getShowEffectiveHotWords();
}
