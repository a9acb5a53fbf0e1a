/*
 * Runs tool calls that a realtime model asks for on the device and returns a text result for the
 * model to read back. execute picks a tool by name. The date-time tool formats the system clock.
 * Weather and general queries pass a query to BochaWebSearchClient.searchForAiTool, and navigation
 * only echoes its endpoints. Calls and texts first find a number through resolveContactPhone, then
 * start a system activity. Exceptions thrown in execute and in the launch helpers are turned into
 * failure messages, so these paths return text instead of throwing.
 */
package com.peltelin.aliyun_realtime.internal

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * 处理内置工具调用。
 */
internal object AliyunBuiltinToolExecutor {
  private const val TAG = "AliyunBuiltinTools"

  /**
   * Arguments arrive as a JSON object string. Missing keys read as empty through optString, while
   * malformed JSON throws and ends up in the catch, returning a failure message with the exception
   * text. context and the Bocha key and URL are used only by the tools that need them.
   */
  fun execute(
    name: String,
    argumentsJson: String,
    enableSearch: Boolean,
    context: Context? = null,
    bochaApiKey: String = "",
    bochaBaseUrl: String = "",
  ): String {
    // With search enabled only get_current_datetime runs. Any other name, unknown ones included,
    // gets a fixed message telling the model to answer directly.
    if (enableSearch && name != "get_current_datetime") {
      return "当前会话已开启联网搜索，忽略本地工具调用并继续由模型直接回答。"
    }

    return try {
      when (name) {
        "get_current_datetime" -> formatDeviceDateTime()

        "get_current_weather" -> {
          val json = JSONObject(argumentsJson)
          // A blank location falls back to a current-location phrase, so the query always names a
          // place before the weather suffix.
          val location = json.optString("location", "").trim().ifEmpty { "当前位置" }
          val query = "${location}今天天气"
          "用户问题：「$query」\n\n以下为网页检索结果，请据此简洁口语化回答用户天气：\n\n" +
            BochaWebSearchClient.searchForAiTool(
              query,
              bochaApiKey,
              bochaBaseUrl,
              "oneDay",
            )
        }

        "get_navigation" -> {
          val json = JSONObject(argumentsJson)
          val src = json.optString("src", "").trim()
          val dst = json.optString("dst", "").trim()
          // At least one endpoint is required, and a single missing one is filled with the
          // current-location phrase. No map app is launched here; the result only asks the client
          // to open one.
          when {
            src.isEmpty() && dst.isEmpty() ->
              "参数缺失：至少需要提供出发地或目的地之一"
            else -> {
              val from = src.ifEmpty { "当前位置" }
              val to = dst.ifEmpty { "当前位置" }
              "导航请求已登记：从「$from」到「$to」。请由客户端调起地图应用完成导航。"
            }
          }
        }

        "general_information_query" -> {
          val json = JSONObject(argumentsJson)
          val query = json.optString("query", "").trim()
          if (query.isEmpty()) {
            "参数缺失：需要 query"
          } else {
            "用户问题：「$query」\n\n以下为网页检索结果，请据此简洁口语化回答用户：\n\n" +
              BochaWebSearchClient.searchForAiTool(
                query,
                bochaApiKey,
                bochaBaseUrl,
              )
          }
        }

        "send_text_message" -> handleSendTextMessage(context, argumentsJson)

        "make_phone_call" -> handleMakePhoneCall(context, argumentsJson)

        else -> {
          Log.d(TAG, "unknown builtin tool: $name")
          "客户端未找到工具: $name"
        }
      }
    } catch (e: Exception) {
      Log.d(TAG, "tool exec error", e)
      "工具调用失败: $e"
    }
  }

  private fun formatDeviceDateTime(): String {
    // Indexed by DAY_OF_WEEK minus one, because Calendar numbers Sunday as 1 through Saturday as
    // 7.
    val weekdays = arrayOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")
    val now = Calendar.getInstance()
    val weekday = weekdays[now[Calendar.DAY_OF_WEEK] - 1]
    val year = now[Calendar.YEAR]
    // Calendar months start at zero, so January reads 0 and is shifted to 1.
    val month = now[Calendar.MONTH] + 1
    val day = now[Calendar.DAY_OF_MONTH]
    val hour = now[Calendar.HOUR_OF_DAY]
    val minute = now[Calendar.MINUTE]
    val second = now[Calendar.SECOND]
    val timeZone = TimeZone.getDefault()
    val tzId = timeZone.id
    // The offset is taken at the current instant, so daylight saving is included. For example,
    // 28,800,000 ms gives 8 hours and 0 minutes, printed UTC+08:00, and -12,600,000 ms gives
    // UTC-03:30.
    val offsetMs = timeZone.getOffset(now.timeInMillis)
    val sign = if (offsetMs >= 0) "+" else "-"
    val absOffset = kotlin.math.abs(offsetMs)
    val offsetHours = absOffset / (60 * 60 * 1000)
    val offsetMinutes = (absOffset % (60 * 60 * 1000)) / (60 * 1000)
    val dateTime = String.format(
      "%d年%d月%d日 %s %02d:%02d:%02d",
      year,
      month,
      day,
      weekday,
      hour,
      minute,
      second,
    )
    val offset = String.format("%02d:%02d", offsetHours, offsetMinutes)
    return "手机系统本地时间：$dateTime（时区 $tzId，UTC$sign$offset）。" +
      "请据此简洁口语化回答用户关于日期、星期或时间的问题。"
  }

  private fun handleMakePhoneCall(context: Context?, argumentsJson: String): String {
    val json = JSONObject(argumentsJson)
    val contact = json.optString("contact", "").trim()
    if (contact.isEmpty()) {
      return "参数缺失：需要 contact（联系人姓名或电话号码）"
    }
    // Error and ambiguity are checked in that order. Only when neither is set does the result
    // carry a phone and a label, which the non-null assertions below rely on.
    val resolved = resolveContactPhone(context, contact, "拨打")
    resolved.error?.let { return it }
    resolved.ambiguousPrompt?.let { return it }
    return launchDialer(context!!, resolved.phone!!, resolved.displayLabel!!)
  }

  private fun handleSendTextMessage(context: Context?, argumentsJson: String): String {
    val json = JSONObject(argumentsJson)
    val contact = json.optString("contact", "").trim()
    val message = json.optString("message", "")
    if (contact.isEmpty()) {
      return "参数缺失：需要 contact（联系人姓名或电话号码）"
    }
    val resolved = resolveContactPhone(context, contact, "发短信给")
    resolved.error?.let { return it }
    resolved.ambiguousPrompt?.let { return it }
    return launchSmsComposer(context!!, resolved.phone!!, message, resolved.displayLabel!!)
  }

  /**
   * resolveContactPhone fills either error, or ambiguousPrompt, or phone together with
   * displayLabel.
   */
  private data class ResolvedContact(
    val error: String? = null,
    val ambiguousPrompt: String? = null,
    val phone: String? = null,
    val displayLabel: String? = null,
  )

  /**
   * One contact with its distinct phone numbers, in the order the provider returned them.
   */
  private data class ContactMatch(
    val displayName: String,
    val phones: List<String>,
  )

  /**
   * Input that looks like a number is used directly, so that path needs neither context nor
   * permission. Names are matched by substring, and exact case-insensitive matches win over
   * partial ones. For example, "Li" with contacts "Li" and "Li Ming" resolves to "Li" alone, while
   * "Ming" matching "Li Ming" and "Ming Hua" gives a numbered prompt.
   */
  private fun resolveContactPhone(
    context: Context?,
    contact: String,
    ambiguousVerb: String,
  ): ResolvedContact {
    if (looksLikePhoneNumber(contact)) {
      val phone = normalizePhoneNumber(contact)
      return ResolvedContact(phone = phone, displayLabel = phone)
    }

    if (context == null) {
      return ResolvedContact(error = "操作失败：缺少应用上下文")
    }

    if (!hasReadContactsPermission(context)) {
      return ResolvedContact(
        error =
          "用户未授予通讯录权限，无法按姓名查找。请提供电话号码，" +
            "或在系统设置中开启通讯录权限后重试。",
      )
    }

    val candidates = queryContactsByName(context, contact)
    if (candidates.isEmpty()) {
      return ResolvedContact(
        error = "通讯录中未找到「$contact」或该联系人没有电话号码。请确认姓名，或直接提供电话号码。",
      )
    }

    val exactMatches =
      candidates.filter { it.displayName.trim().lowercase() == contact.lowercase() }
    val resolvedMatches = if (exactMatches.isNotEmpty()) exactMatches else candidates

    if (resolvedMatches.size > 1) {
      // The prompt lists at most eight candidates, numbered from 1, each with all of its phones
      // joined.
      val lines =
        resolvedMatches.take(8).mapIndexed { index, match ->
          val phones = match.phones.joinToString("、")
          "${index + 1}. ${match.displayName}：$phones"
        }
      return ResolvedContact(
        ambiguousPrompt =
          "找到多个匹配联系人，请让用户确认${ambiguousVerb}哪一个：\n" +
            lines.joinToString("\n"),
      )
    }

    val match = resolvedMatches.first()
    /**
     * Only the first phone of the single match is used. A stored number made only of spaces,
     * dashes or parentheses normalizes to empty and is reported as unusable.
     */
    val phone = normalizePhoneNumber(match.phones.firstOrNull().orEmpty())
    if (phone.isEmpty()) {
      return ResolvedContact(error = "联系人「${match.displayName}」没有可用电话号码。")
    }

    return ResolvedContact(
      phone = phone,
      displayLabel = "${match.displayName}（$phone）",
    )
  }

  private fun queryContactsByName(context: Context, name: String): List<ContactMatch> {
    val projection =
      arrayOf(
        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
      )
    // The name is wrapped in % so LIKE finds it anywhere in the display name. It is passed as a
    // bound argument, not spliced into the selection text.
    val selection = "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} LIKE ?"
    val selectionArgs = arrayOf("%$name%")
    // Keyed by contact id, so the several Phone rows of one contact merge into one entry.
    // LinkedHashMap keeps the provider's row order.
    val matches = LinkedHashMap<Long, Pair<String, MutableList<String>>>()

    val cursor =
      context.contentResolver.query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        projection,
        selection,
        selectionArgs,
        null,
      )
    cursor?.use { c ->
      val idIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
      val nameIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
      val numberIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
      // If any column is missing, the query yields no matches instead of reading at index -1.
      if (idIndex < 0 || nameIndex < 0 || numberIndex < 0) {
        return emptyList()
      }
      while (c.moveToNext()) {
        val contactId = c.getLong(idIndex)
        val displayName = c.getString(nameIndex)?.trim().orEmpty()
        val phone = c.getString(numberIndex)?.trim().orEmpty()
        // Rows without a name or a number are skipped, so an entry is only created once it has a
        // phone.
        if (displayName.isEmpty() || phone.isEmpty()) {
          continue
        }
        val entry = matches.getOrPut(contactId) { displayName to mutableListOf() }
        if (!entry.second.contains(phone)) {
          entry.second.add(phone)
        }
      }
    }

    return matches.values
      .filter { it.second.isNotEmpty() }
      .map { ContactMatch(it.first, it.second) }
  }

  private fun hasReadContactsPermission(context: Context): Boolean {
    return context.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
      PackageManager.PERMISSION_GRANTED
  }

  private fun looksLikePhoneNumber(value: String): Boolean {
    val normalized = normalizePhoneNumber(value)
    // After normalization, an optional leading + followed by five or more digits counts as a
    // number. "(010) 1234-5678" becomes "01012345678" and matches, while "1234" or a name does
    // not.
    return normalized.matches(Regex("^\\+?\\d{5,}$"))
  }

  private fun normalizePhoneNumber(value: String): String {
    // Only whitespace, hyphens and parentheses are removed; a + and every other character stay.
    return value.replace(Regex("[\\s\\-()]"), "")
  }

  private fun launchDialer(context: Context, phone: String, displayLabel: String): String {
    return try {
      // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
      // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start it.
      val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      context.startActivity(intent)
      "已调用系统拨号，准备拨打：$displayLabel"
    } catch (e: Exception) {
      Log.d(TAG, "launch dialer failed", e)
      "无法打开系统电话拨号盘（号码：$phone）: $e"
    }
  }

  private fun launchSmsComposer(
    context: Context,
    phone: String,
    message: String,
    displayLabel: String,
  ): String {
    return try {
      val uri =
        if (message.trim().isEmpty()) {
          Uri.parse("sms:$phone")
        } else {
          Uri.parse("sms:$phone?body=${Uri.encode(message)}")
        }
      val intent = Intent(Intent.ACTION_SENDTO, uri).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      context.startActivity(intent)
      // The reply quotes the trimmed message, or says the user will write the body when it is
      // blank.
      val bodyHint =
        if (message.trim().isEmpty()) "（正文由用户填写）"
        else "内容：「${message.trim()}」"
      "已打开系统短信编辑界面，收件人：$displayLabel，$bodyHint"
    } catch (e: Exception) {
      Log.d(TAG, "launch sms failed", e)
      "无法打开系统短信界面（号码：$phone）: $e"
    }
  }
}
