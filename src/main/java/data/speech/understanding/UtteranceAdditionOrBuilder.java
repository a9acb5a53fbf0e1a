/*
 * Shared read view of UtteranceAddition and its Builder, declaring nothing beyond
 * MessageLiteOrBuilder.
 */
package data.speech.understanding;

import com.google.protobuf.MessageLiteOrBuilder;

public interface UtteranceAdditionOrBuilder extends MessageLiteOrBuilder {

}
