/*
 * Lets the AST method handler stream a file by delegating directly to streamAudioFile.
 */
package com.peltelin.microsoft_speech

import java.io.File

private suspend inline fun MicrosoftSpeechPlugin.AstMethodHandler.streamAudioFileAction(file: File) {
    streamAudioFile(file)
}
