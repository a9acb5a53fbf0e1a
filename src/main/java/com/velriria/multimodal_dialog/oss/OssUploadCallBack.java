package com.velriria.multimodal_dialog.oss;

/**
 * OSS 图片上传结果回调（IDialog.ossUploadImg）。
 */
public interface OssUploadCallBack {
}
