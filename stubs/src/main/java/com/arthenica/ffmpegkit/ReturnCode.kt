// Stand-in for ffmpeg-kit's ReturnCode (see FFmpegKit.kt): the ffmpeg exit code, 255 when cancelled.
package com.arthenica.ffmpegkit

class ReturnCode(val value: Int) {
    override fun toString(): String = value.toString()

    companion object {
        const val SUCCESS = 0
        const val CANCEL = 255

        @JvmStatic
        fun isSuccess(returnCode: ReturnCode?): Boolean = returnCode?.value == SUCCESS
    }
}
