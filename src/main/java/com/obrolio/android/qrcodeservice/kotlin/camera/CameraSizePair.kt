package com.obrolio.android.qrcodeservice.kotlin.camera

import com.google.android.gms.common.images.Size

/**
 * A camera preview size and the picture size that goes with it.
 */
class CameraSizePair(val preview: Size, val picture: Size?)
