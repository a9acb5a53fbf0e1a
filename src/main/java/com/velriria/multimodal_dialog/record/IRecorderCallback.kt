package com.velriria.multimodal_dialog.record

/**
 * TYAudioRecorder 的回调，除 onRecordStateChanged 外都在录音线程上调用。
 */
interface IRecorderCallback {
    fun onRecorderStart()

    fun onRecorderStop()

    /**
     * data 为本包 PCM 的副本，len 为其字节数；firstPack 只在每次 resume 后的第一包为 true。
     */
    fun onRecorderData(data: ByteArray?, len: Int, firstPack: Boolean): Int

    fun onRecordStateChanged(state: TYAudioRecorder.RecordState)
}
