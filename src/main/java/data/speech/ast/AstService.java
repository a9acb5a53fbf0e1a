/*
 * Static protobuf hook whose registerAllExtensions call leaves the passed registry unchanged.
 */
package data.speech.ast;

import com.google.protobuf.ExtensionRegistryLite;

public final class AstService {
  private AstService() {}

  public static void registerAllExtensions(ExtensionRegistryLite registry) {
  }
}
