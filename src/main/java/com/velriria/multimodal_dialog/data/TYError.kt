package com.velriria.multimodal_dialog.data

/**
 * 错误信息：key 为 Constant.TYErrorKey 中的错误码，message 为原始错误文本（服务端错误时为整条 JSON）。
 */
data class TYError(val key: Int, val message: String?)
