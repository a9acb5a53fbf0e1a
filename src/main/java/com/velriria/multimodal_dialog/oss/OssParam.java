package com.velriria.multimodal_dialog.oss;

/**
 * OSS 图片上传参数（IDialog.ossUploadImg）。
 */
public class OssParam {
}
