/*
 * Read accessors shared by User and its Builder for uid, did and platform, as strings or UTF-8
 * bytes.
 */
package data.speech.understanding;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

public interface UserOrBuilder extends MessageLiteOrBuilder {

    String getDid();

    ByteString getDidBytes();

    String getPlatform();

    ByteString getPlatformBytes();

    String getUid();

    ByteString getUidBytes();
}
