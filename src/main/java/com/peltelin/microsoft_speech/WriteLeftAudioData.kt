/*
 * Writes left-channel bytes while holding bleLeftMutex, so concurrent callers write one at a time.
 */
package com.peltelin.microsoft_speech

import kotlinx.coroutines.sync.withLock

private suspend inline fun MicrosoftSpeechPlugin.writeLeftAudioData(bs: ByteArray) {
    bleLeftMutex.withLock {
        writeExternalLeftAudioData(bs)
    }
}
