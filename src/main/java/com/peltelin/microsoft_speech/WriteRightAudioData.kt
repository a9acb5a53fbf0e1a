/*
 * Writes right-channel bytes while holding bleRightMutex, so concurrent callers write one at a
 * time.
 */
package com.peltelin.microsoft_speech

import kotlinx.coroutines.sync.withLock

private suspend inline fun MicrosoftSpeechPlugin.writeRightAudioData(bs: ByteArray) {
    bleRightMutex.withLock {
        writeExternalRightAudioData(bs)
    }
}
