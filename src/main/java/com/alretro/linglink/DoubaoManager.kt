/*
 * Connects a Flutter method channel to a chat-completions HTTP API and offers the model one
 * function tool, count_audio_files, which is answered from the device's audio media store.
 * setupChannel must run first; after that, onMethodCall checks the prompt, runs callDoubaoApi on a
 * new background thread and posts success or error back on the main looper. callDoubaoApi sends
 * the user message together with the tool declaration. If the reply asks for tool calls, it adds
 * the assistant message and one tool result per recognised call to the same messages array, then
 * sends a second request and returns that reply's content.
 */
package com.alretro.linglink

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class DoubaoManager(private val context: Context) : MethodChannel.MethodCallHandler {
    private val TAG = "DoubaoManager"
    private val CHANNEL_NAME = "com.alretro.linglink/doubao"

    private var channel: MethodChannel? = null

    private val apiKey = "YOUR_API_KEY"
    private val model = "doubao-seed-2-0-pro"
    private val endpoint = "https://ark.cn-beijing.volces.com/api/v3/chat/completions"

    /**
     * Connect, read and write are each limited to 60 seconds per request, and a chat that uses the
     * tool makes two requests one after the other on this shared client.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Until this runs, channel stays null and no Dart call reaches onMethodCall.
     */
    fun setupChannel(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, CHANNEL_NAME)
        channel?.setMethodCallHandler(this)
        Log.d(TAG, "DoubaoManager channel setup complete")
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "chat" -> {
                // A missing prompt argument becomes "", so a missing prompt and an empty one both
                // get INVALID_ARGUMENT, and no thread is started.
                val prompt = call.argument<String>("prompt") ?: ""
                if (prompt.isEmpty()) {
                    result.error("INVALID_ARGUMENT", "Prompt cannot be empty", null)
                    return
                }

                // callDoubaoApi uses blocking execute() calls, so each chat call runs on its own
                // thread; both outcomes are posted back to the main looper before the Result is
                // used.
                Thread {
                    try {
                        // An "endpoint" argument from Dart replaces the built-in endpoint field
                        // for both requests of this call.
                        val response = callDoubaoApi(prompt, call.argument<String>("endpoint") ?: endpoint)
                        Handler(Looper.getMainLooper()).post {
                            result.success(response)
                        }
                    } catch (e: Exception) {
                        // Any exception from callDoubaoApi ends up here, including non-2xx HTTP
                        // replies and JSON parsing errors, and is returned as API_ERROR with the
                        // exception message.
                        Log.e(TAG, "Error calling Doubao API", e)
                        Handler(Looper.getMainLooper()).post {
                            result.error("API_ERROR", e.message, null)
                        }
                    }
                }.start()
            }
            else -> result.notImplemented()
        }
    }

    private fun callDoubaoApi(userPrompt: String, endpoint: String): String {
        val messages = JSONArray()
        val userMessage = JSONObject().apply {
            put("role", "user")
            put("content", userPrompt)
        }
        messages.put(userMessage)

        // The tool's parameters schema is an object with empty properties, so the call arguments
        // the model sends are never read.
        val tools = JSONArray().apply {
            val toolObj = JSONObject().apply {
                put("type", "function")
                val functionObj = JSONObject().apply {
                    put("name", "count_audio_files")
                    put("description", "Count the number of audio files on the device")
                    val parametersObj = JSONObject().apply {
                        put("type", "object")
                        put("properties", JSONObject())
                    }
                    put("parameters", parametersObj)
                }
                put("function", functionObj)
            }
            put(toolObj)
        }

        val requestBody = JSONObject().apply {
            put("model", model)
            put("messages", messages)
            put("tools", tools)
        }

        val request = Request.Builder()
            .url(endpoint)
            .addHeader("Authorization", "Bearer $apiKey")
            .addHeader("Content-Type", "application/json")
            .post(requestBody.toString().toRequestBody("application/json".toMediaType()))
            .build()

        Log.d(TAG, "Sending request to Doubao: $requestBody")

        // This is a synchronous call. A non-2xx status throws IOException with the error body, and
        // onMethodCall turns it into API_ERROR.
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            val errorBody = response.body?.string()
            Log.e(TAG, "API Error: $errorBody")
            throw IOException("Unexpected code $response: $errorBody")
        }

        val responseBody = response.body?.string() ?: throw IOException("Empty response body")
        Log.d(TAG, "Received response: $responseBody")

        val json = JSONObject(responseBody)
        val choices = json.getJSONArray("choices")
        // An empty choices array returns fixed text instead of an error.
        if (choices.length() == 0) return "No response from AI"

        val message = choices.getJSONObject(0).getJSONObject("message")

        if (message.has("tool_calls")) {
            val toolCalls = message.getJSONArray("tool_calls")

            // The assistant message that holds tool_calls has to come before the tool results, so
            // that each tool_call_id matches a call already in the history.
            messages.put(message)

            for (i in 0 until toolCalls.length()) {
                val toolCall = toolCalls.getJSONObject(i)
                val functionName = toolCall.getJSONObject("function").getString("name")
                val toolCallId = toolCall.getString("id")

                // A call that names any other function gets no tool message added.
                if (functionName == "count_audio_files") {
                    val count = countAudioFiles()
                    Log.d(TAG, "Tool executed: count_audio_files = $count")

                    val toolResult = JSONObject().apply {
                        put("role", "tool")
                        // The count is sent as a decimal string; for example, 42 audio rows gives
                        // content "42".
                        put("content", count.toString())
                        put("tool_call_id", toolCallId)
                    }
                    messages.put(toolResult)
                }
            }

            val secondRequestBody = JSONObject().apply {
                put("model", model)
                put("messages", messages)
                put("tools", tools)
                // "none" stops the model from asking for tools again, so a chat makes at most two
                // round trips.
                put("tool_choice", "none")
            }

            Log.d(TAG, "Sending second request: $secondRequestBody")

            val secondRequest = Request.Builder()
                .url(endpoint)
                .addHeader("Authorization", "Bearer $apiKey")
                .addHeader("Content-Type", "application/json")
                .post(secondRequestBody.toString().toRequestBody("application/json".toMediaType()))
                .build()

            val secondResponse = client.newCall(secondRequest).execute()
            if (!secondResponse.isSuccessful) {
                val errorBody = secondResponse.body?.string()
                throw IOException("Second request failed: $secondResponse, $errorBody")
            }

            val secondResponseBody = secondResponse.body?.string() ?: throw IOException("Empty second response")
            Log.d(TAG, "Received second response: $secondResponseBody")

            val secondJson = JSONObject(secondResponseBody)
            val secondChoices = secondJson.getJSONArray("choices")
            val finalMessage = secondChoices.getJSONObject(0).getJSONObject("message")
            // getString throws if content is absent, and the caller reports that as API_ERROR.
            return finalMessage.getString("content")
        } else {
            return message.getString("content")
        }
    }

    /**
     * Counts external audio media rows by asking only for the _ID column, with no selection or
     * sort order. The result is 0 when the query returns null or throws.
     */
    private fun countAudioFiles(): Int {
        val projection = arrayOf(MediaStore.Audio.Media._ID)
        val selection = null
        val selectionArgs = null
        val sortOrder = null

        var count = 0
        try {
            val query = context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder
            )
            // use closes the cursor once its row count has been read.
            query?.use { cursor ->
                count = cursor.count
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error counting audio files", e)
        }
        return count
    }
}
