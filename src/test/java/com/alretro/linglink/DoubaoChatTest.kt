/*
 * Robolectric tests for a chat method channel. JUnit makes a new instance per test, so each test
 * gets a fresh DartSide host and a fresh local ArkChatServer. Every call sends that server's base
 * URL plus a path as the endpoint, so replies come from the local server.
 */
package com.alretro.linglink

import android.content.ContentValues
import android.provider.MediaStore
import io.flutter.host.ArkChatServer
import io.flutter.host.DartSide
import io.flutter.host.DartSide.Reply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DoubaoChatTest {
    private val channel = "com.alretro.linglink/doubao"
    private val dart = DartSide.start()
    private val base = ArkChatServer.start()

    @After
    fun tearDown() = dart.finish()

    /**
     * The path defaults to the server's own route; passing any other path makes the request miss
     * it.
     */
    private fun chat(prompt: String, path: String = ArkChatServer.PATH) =
        dart.call(channel, "chat", mapOf("prompt" to prompt, "endpoint" to base + path))

    @Test
    fun chatReturnsTheModelsText() {
        assertEquals(Reply.Success("You said: Say hello"), chat("Say hello"))
    }

    @Test
    fun audioQuestionIsAnsweredWithTheMediaStoreCount() {
        // Three entries are inserted, so the expected answer quotes the MediaStore count 3.
        repeat(3) {
            dart.context.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                ContentValues().apply { put(MediaStore.Audio.Media.DISPLAY_NAME, "memo$it.wav") })
        }
        assertEquals(Reply.Success("There are 3 audio files on the device."), chat("How many audio files do I have?"))
    }

    @Test
    fun emptyPromptAndServerErrorAreReportedAsErrors() {
        // No prompt gives INVALID_ARGUMENT, and an unknown path on the local server gives
        // API_ERROR instead of a reply.
        assertEquals("INVALID_ARGUMENT", (dart.call(channel, "chat", mapOf<String, Any>()) as Reply.Error).code)
        assertEquals("API_ERROR", (chat("Say hello", "/api/v3/missing") as Reply.Error).code)
    }
}
