/*
 * Cancels the in-progress translation job and waits for it to end, logging either cancellation or
 * other failures, and always clears the service's isTranslating flag afterwards.
 */
package com.peltelin.microsoft_speech.internal

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal suspend fun cancelRecognizingTranslationJob(
    job: Job,
    self: IntegratedSpeechTranslationService
) {
    try {
        job.cancelAndJoin()
    } catch (e: CancellationException) {
        Log.d("IntegratedSpeechService", "识别中翻译任务取消完成")
    } catch (e: Exception) {
        Log.d("IntegratedSpeechService", "取消识别中翻译任务异常: ${e.message}", e)
    } finally {
        self.serviceState.isTranslating.set(false)
    }
}
