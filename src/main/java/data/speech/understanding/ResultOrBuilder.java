/*
 * Declares the read accessors that a recognition result and its builder share, so either can be
 * inspected the same way. They cover the recognised text, a list of Utterance entries, two
 * confidence values, a language with a LanguageDetail map keyed by string, two flags, volume,
 * speech rate, a result type, the original text and a string-to-string additions map.
 */
package data.speech.understanding;

import java.util.List;
import java.util.Map;

/**
 * Read side shared by Result and its Builder.
 */
public interface ResultOrBuilder extends com.google.protobuf.MessageLiteOrBuilder {

    String getText();

    com.google.protobuf.ByteString getTextBytes();

    List<Utterance> getUtterancesList();

    int getUtterancesCount();

    Utterance getUtterances(int index);

    double getConfidence();

    double getGlobalConfidence();

    String getLanguage();

    com.google.protobuf.ByteString getLanguageBytes();

    int getLanguageDetailsCount();

    boolean containsLanguageDetails(String key);

    @Deprecated
    Map<String, LanguageDetail> getLanguageDetails();

    Map<String, LanguageDetail> getLanguageDetailsMap();

    LanguageDetail getLanguageDetailsOrDefault(String key, LanguageDetail defaultValue);

    LanguageDetail getLanguageDetailsOrThrow(String key);

    /**
     * hasTermination and hasPrefetch tell a flag that was set apart from an unset one, whose
     * getter returns the default false.
     */
    boolean hasTermination();

    boolean getTermination();

    double getVolume();

    double getSpeechRate();

    String getResultType();

    com.google.protobuf.ByteString getResultTypeBytes();

    String getOriText();

    com.google.protobuf.ByteString getOriTextBytes();

    boolean hasPrefetch();

    boolean getPrefetch();

    int getAdditionsCount();

    boolean containsAdditions(String key);

    @Deprecated
    Map<String, String> getAdditions();

    Map<String, String> getAdditionsMap();

    String getAdditionsOrDefault(String key, String defaultValue);

    String getAdditionsOrThrow(String key);
}
