/*
 * Read accessors shared by Word and its Builder, whose getters delegate to the wrapped Word, so
 * both report the same values.
 */
package data.speech.understanding;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

public interface WordOrBuilder extends MessageLiteOrBuilder {

    int getBlankDuration();

    double getConfidence();

    int getEndTime();

    String getPronounce();

    ByteString getPronounceBytes();

    int getStartTime();

    String getText();

    ByteString getTextBytes();
}
