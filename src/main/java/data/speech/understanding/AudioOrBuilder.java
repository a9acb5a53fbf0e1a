/*
 * Read-only accessors shared by an audio protobuf message and its builder. Each String field has a
 * paired Bytes getter that returns the raw UTF-8 ByteString. binaryData is exposed only as a
 * ByteString, and bits, channel and rate as plain ints.
 */
package data.speech.understanding;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

public interface AudioOrBuilder extends MessageLiteOrBuilder {

    String getAudioTosObject();

    ByteString getAudioTosObjectBytes();

    ByteString getBinaryData();

    int getBits();

    int getChannel();

    String getCodec();

    ByteString getCodecBytes();

    String getData();

    ByteString getDataBytes();

    String getFormat();

    ByteString getFormatBytes();

    String getLanguage();

    ByteString getLanguageBytes();

    int getRate();

    String getRoleTrn();

    ByteString getRoleTrnBytes();

    String getTosAccessKey();

    ByteString getTosAccessKeyBytes();

    String getTosBucket();

    ByteString getTosBucketBytes();

    String getUrl();

    ByteString getUrlBytes();

    String getUrlType();

    ByteString getUrlTypeBytes();
}
