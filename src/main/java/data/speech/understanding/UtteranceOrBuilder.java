/*
 * Read-only accessors for an utterance message: its text and language, timing, speaker, channel,
 * confidence, a definite flag, an ordered list of Word entries and a string-to-string additions
 * map.
 */
package data.speech.understanding;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

import java.util.List;
import java.util.Map;

public interface UtteranceOrBuilder extends MessageLiteOrBuilder {

    boolean containsAdditions(String str);

    /**
     * Marked deprecated; getAdditionsMap declares the same map type.
     */
    @Deprecated
    Map<String, String> getAdditions();

    int getAdditionsCount();

    Map<String, String> getAdditionsMap();

    String getAdditionsOrDefault(String str, String str2);

    String getAdditionsOrThrow(String str);

    int getChannelId();

    double getConfidence();

    boolean getDefinite();

    int getEndTime();

    String getLanguage();

    ByteString getLanguageBytes();

    int getSpeaker();

    int getStartTime();

    String getText();

    ByteString getTextBytes();

    Word getWords(int i);

    int getWordsCount();

    List<Word> getWordsList();

    /**
     * Presence check for definite, so an unset flag can be told apart from false.
     */
    boolean hasDefinite();
}
