package data.speech.common;

import com.google.protobuf.ByteString;

/**
 * Read side shared by ResponseMeta and its Builder. Unset strings read as empty and unset numbers
 * as 0. getBilling never returns null: it falls back to Billing's default instance, so check
 * hasBilling to tell an unset field from an empty one.
 */
public interface ResponseMetaOrBuilder extends
        com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>string sessionID = 1;</code>
     *
     * @return The sessionID.
     */
    @SuppressWarnings("ProtoFieldNameStyle")
    String getSessionID();

    /**
     * <code>string sessionID = 1;</code>
     *
     * @return The bytes for sessionID.
     */
    @SuppressWarnings("ProtoFieldNameStyle")
    ByteString
    getSessionIDBytes();

    /**
     * <code>int32 sequence = 2;</code>
     *
     * @return The sequence.
     */
    @SuppressWarnings("ProtoFieldNameStyle")
    int getSequence();

    /**
     * <code>int32 statusCode = 3;</code>
     *
     * @return The statusCode.
     */
    @SuppressWarnings("ProtoFieldNameStyle")
    int getStatusCode();

    /**
     * <code>string message = 4;</code>
     *
     * @return The message.
     */
    @SuppressWarnings("ProtoFieldNameStyle")
    String getMessage();

    /**
     * <code>string message = 4;</code>
     *
     * @return The bytes for message.
     */
    @SuppressWarnings("ProtoFieldNameStyle")
    ByteString
    getMessageBytes();

    /**
     * <code>Billing billing = 5;</code>
     */
    @SuppressWarnings("ProtoFieldNameStyle")
    boolean hasBilling();

    /**
     * <code>Billing billing = 5;</code>
     */
    @SuppressWarnings("ProtoFieldNameStyle")
    Billing getBilling();
}
