package data.speech.common;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read access shared by RequestMeta and its Builder, so code can inspect either. Unset strings
 * read as empty and sequence as 0; each Bytes getter returns the UTF-8 encoding of its string.
 */
public interface RequestMetaOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * @return The endpoint.
     */
    String getEndpoint();

    /**
     * @return The bytes for endpoint.
     */
    ByteString getEndpointBytes();

    /**
     * @return The appKey.
     */
    String getAppKey();

    /**
     * @return The bytes for appKey.
     */
    ByteString getAppKeyBytes();

    /**
     * @return The appID.
     */
    String getAppID();

    /**
     * @return The bytes for appID.
     */
    ByteString getAppIDBytes();

    /**
     * @return The resourceID.
     */
    String getResourceID();

    /**
     * @return The bytes for resourceID.
     */
    ByteString getResourceIDBytes();

    /**
     * @return The connectionID.
     */
    String getConnectionID();

    /**
     * @return The bytes for connectionID.
     */
    ByteString getConnectionIDBytes();

    /**
     * @return The sessionID.
     */
    String getSessionID();

    /**
     * @return The bytes for sessionID.
     */
    ByteString getSessionIDBytes();

    /**
     * @return The sequence.
     */
    int getSequence();
}
