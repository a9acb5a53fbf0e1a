/*
 * Holds optional overrides for a foreground-service notification. Each text resolver returns the
 * override unless it is null or blank, otherwise the default carried by the given kind, so a title
 * of "  " yields kind.defaultTitle.
 */
package com.peltelin.native_system_audio.foreground

data class ForegroundNotificationConfig(
  val title: String? = null,
  val content: String? = null,
  val channelId: String? = null,
  val channelName: String? = null,
  val channelDescription: String? = null,
  val smallIconResId: Int? = null,
) {
  fun resolveTitle(kind: ForegroundServiceKind): String {
    return title?.takeIf { it.isNotBlank() } ?: kind.defaultTitle
  }

  fun resolveContent(kind: ForegroundServiceKind): String {
    return content?.takeIf { it.isNotBlank() } ?: kind.defaultContent
  }

  fun resolveChannelId(kind: ForegroundServiceKind): String {
    return channelId?.takeIf { it.isNotBlank() } ?: kind.defaultChannelId
  }

  fun resolveChannelName(kind: ForegroundServiceKind): String {
    return channelName?.takeIf { it.isNotBlank() } ?: kind.defaultChannelName
  }

  fun resolveChannelDescription(kind: ForegroundServiceKind): String {
    return channelDescription?.takeIf { it.isNotBlank() } ?: kind.defaultChannelDescription
  }

  /**
   * No blank check here: any non-null id is used as is.
   */
  fun resolveSmallIcon(kind: ForegroundServiceKind): Int {
    return smallIconResId ?: kind.defaultSmallIcon
  }
}
