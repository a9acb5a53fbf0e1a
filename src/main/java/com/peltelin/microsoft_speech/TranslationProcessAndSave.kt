/*
 * Translates text, synthesizes speech for the translation, saves the audio under outputDir and
 * reports the resulting path to Flutter.
 */
package com.peltelin.microsoft_speech

import com.peltelin.microsoft_speech.internal.MicrosoftTranslationAndTtsService
import com.peltelin.microsoft_speech.internal.utils.FileLogger

import io.flutter.plugin.common.MethodChannel

import java.io.File

/**
 * The service call runs inside this suspend function, and only the reply and its logging are
 * posted through the plugin's main handler.
 */
internal suspend fun translationProcessAndSave(
    service: MicrosoftTranslationAndTtsService,
    text: String,
    sourceLanguage: String,
    targetLanguage: String,
    targetTTSLanguage: String,
    outputDir: File,
    plugin: MicrosoftSpeechPlugin,
    result: MethodChannel.Result
) {

    // 处理翻译并生成TTS音频
    val filePath = service.processAndSaveAudio(
        text,
        sourceLanguage,
        targetLanguage,
        targetTTSLanguage,
        outputDir
    );


    plugin.mainHandler.post {
        // A null path is the only failure signal here: it becomes a PROCESS_FAILED error result,
        // while any non-null path is returned to Dart and logged.
        if (filePath != null) {
            FileLogger.d(plugin.tag, "process success, filePath=$filePath")
            result.success(filePath)
        } else {
            FileLogger.e(plugin.tag, "process failed, filePath is null")
            result.error("PROCESS_FAILED", "处理失败", null)
        }
    }
}
