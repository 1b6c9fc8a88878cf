/*
 * Turns screenshot images into positioned text lines on the device, using a detection model and a
 * recognition model run through ONNX Runtime. recognize validates the batch, loads and
 * checksum-verifies both models, then for each image decodes its pixels, lets detect find text
 * regions in a probability map and lets read transcribe each region. Both model calls build their
 * input through tensor, which bilinearly resamples a box of the image into a planar float array.
 * The sessions and options are closed when a batch ends, so every call to recognize loads the
 * models again.
 */
package com.velvonor.player.ocr

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtLoggingLevel
import ai.onnxruntime.OrtSession
import com.velvonor.player.model.AiImage
import com.velvonor.player.model.ImportProgress
import java.io.InputStream
import java.nio.FloatBuffer
import java.security.MessageDigest
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * asset opens a bundled file by relative path and decode turns raw image bytes into OcrPixels;
 * both are supplied by the caller.
 */
internal class PaddleScreenshotOcr(
    private val asset: (String) -> InputStream,
    private val decode: (ByteArray) -> OcrPixels,
) : ScreenshotOcr {
    override suspend fun recognize(images: List<AiImage>, progress: (ImportProgress) -> Unit) =
        try {
            withContext(Dispatchers.Default) {
                // A batch needs 1 to 40 images whose encoded bytes total at most 30,000,000;
                // anything else fails before any model is loaded.
                require(images.size in 1..40 && images.sumOf { it.bytes.size.toLong() } <= 30_000_000L) { "截图过多或过大，请分批选择" }
                val env = OrtEnvironment.getEnvironment()
                OrtSession.SessionOptions().use { options ->
                    options.setIntraOpNumThreads(2); options.setInterOpNumThreads(1); options.setCPUArenaAllocator(false); options.setMemoryPatternOptimization(false); options.setSessionLogLevel(OrtLoggingLevel.ORT_LOGGING_LEVEL_ERROR)
                    // Index 0 is the CTC blank; the model's last class is a space.
                    val dictionary = listOf("") + asset("ocr/characters.txt").bufferedReader().use { it.readLines() } + " "
                    progress(ImportProgress("加载本地 OCR", detail = "图片在本机处理，不调用识图 API"))
                    // Both sessions share the same options and stay open across all pages, then
                    // close in reverse order.
                    env.createSession(model("det", "a431985659dc921974177a95adcfbb90fd9e51989a5e04d70d0b75f597b6e61d"), options).use { detector ->
                        env.createSession(model("rec", "da72dc72ca4dc220df0dfde68c1dedc31c58d3e76a25871122e5056227d50092"), options).use { recognizer ->
                            images.mapIndexed { pageIndex, image ->
                                currentCoroutineContext().ensureActive()
                                // The fraction reports pages already finished, so page 3 of 4
                                // shows 0.5 while it is being processed.
                                progress(ImportProgress("本地识别截图", "第 ${pageIndex + 1} / ${images.size} 片", pageIndex, images.size, pageIndex.toFloat() / images.size))
                                val pixels = decode(image.bytes)
                                // The size check runs after decoding, because only then are the
                                // pixel dimensions known.
                                require(pixels.width <= 2_000 && pixels.height <= 2_200) { "截图分片尺寸过大，请重新选择图片" }
                                detect(env, detector, pixels).mapNotNull { box ->
                                    currentCoroutineContext().ensureActive()
                                    val (text, confidence) = read(env, recognizer, pixels, box, dictionary)
                                    // A line is kept only when its text is not blank and its mean
                                    // character score is at least 0.5; the kept text is trimmed.
                                    text.takeIf { it.isNotBlank() && confidence >= .5f }?.let { box.copy(text = it.trim(), confidence = confidence) }
                                }.sortedWith(compareBy({ it.top }, { it.left })).let { OcrPage(pixels.width, pixels.height, it) }
                            }
                        }
                    }
                }
            }
        } catch (error: LinkageError) {
            // A LinkageError means the native engine could not be loaded, and it is rethrown as an
            // IllegalStateException with the original error as its cause.
            throw IllegalStateException("本机无法加载本地 OCR 引擎，请安装完整正式版或在设置切换到云端 API", error)
        }

    private fun model(name: String, expected: String): ByteArray {
        val bytes = asset("ocr/$name.onnx").use { it.readBytes() }
        // The digest is compared as lowercase hex, two characters per byte.
        val actual = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        if (actual != expected) throw IllegalStateException("本地 OCR 模型损坏，请重新安装正式版，或在设置切换到云端 API")
        return bytes
    }

    private fun detect(env: OrtEnvironment, session: OrtSession, image: OcrPixels): List<OcrLine> {
        // The ratio is capped at 1, so images are only shrunk. Each side is then rounded to a
        // multiple of 32: 1000x700 gives ratio 0.96, which yields 960x672.
        val ratio = minOf(1.0, 960.0 / maxOf(image.width, image.height))
        val width = (image.width * ratio / 32).roundToInt().times(32).coerceAtLeast(32)
        val height = (image.height * ratio / 32).roundToInt().times(32).coerceAtLeast(32)
        val values = tensor(
            image,
            OcrLine("", 0, 0, image.width, image.height),
            width,
            height,
            width,
            true,
        )
        // Width and paddedWidth are equal here, so the whole image fills the tensor with no
        // padding.
        OnnxTensor.createTensor(env, FloatBuffer.wrap(values), longArrayOf(1, 3, height.toLong(), width.toLong())).use { input ->
            session.run(mapOf(session.inputNames.first() to input)).use { result ->
                val output = result[0] as OnnxTensor
                val shape = output.info.shape
                // The last two dimensions of the output are read as height and width, and the
                // output is read as one probability map in row-major order.
                val outputWidth = shape.last().toInt(); val outputHeight = shape[shape.size - 2].toInt()
                val probs = output.floatBuffer; val visited = BooleanArray(outputWidth * outputHeight); val boxes = mutableListOf<OcrLine>()
                // Group 8-connected pixels above the threshold into text regions.
                repeat(visited.size) { start ->
                    if (visited[start] || probs[start] < .3f) return@repeat
                    // Each pixel is enqueued at most once because it is marked visited when
                    // queued, so a queue as long as the map cannot overflow.
                    val queue = IntArray(visited.size) { start }; visited[start] = true
                    var read = 0; var write = 1; var score = 0f; var minX = outputWidth; var maxX = 0; var minY = outputHeight; var maxY = 0
                    while (read < write) {
                        val index = queue[read++]
                        val x = index % outputWidth
                        val y = index / outputWidth
                        minX = minOf(minX, x); maxX = maxOf(maxX, x); minY = minOf(minY, y); maxY = maxOf(maxY, y)
                        score += probs[index]
                        for (yy in -1..1) for (xx in -1..1) {
                            val nextX = x + xx; val nextY = y + yy
                            if (nextX !in 0 until outputWidth || nextY !in 0 until outputHeight) continue
                            val next = nextY * outputWidth + nextX
                            if (!visited[next] && probs[next] >= .3f) { visited[next] = true; queue[write++] = next }
                        }
                    }
                    // A region is dropped when it spans fewer than 3 columns or 2 rows (max minus
                    // min), or when its mean probability is under 0.6.
                    if (maxX - minX < 3 || maxY - minY < 2 || score / write < .6f) return@repeat
                    // Expand the box by area * 1.5 / perimeter before scaling back to image coordinates.
                    val unclip = 1.5f * (maxX - minX + 1) * (maxY - minY + 1) / ((maxX - minX + maxY - minY + 2) * 2)
                    // Example: a region spanning 21x6 map pixels has area 126 and perimeter 54, so
                    // unclip is 3.5. The expanded edges are then scaled by image size over map
                    // size and clamped to the image.
                    boxes += OcrLine("", ((minX - unclip) * image.width / outputWidth).toInt().coerceAtLeast(0), ((minY - unclip) * image.height / outputHeight).toInt().coerceAtLeast(0), ((maxX + unclip + 1) * image.width / outputWidth).toInt().coerceAtMost(image.width), ((maxY + unclip + 1) * image.height / outputHeight).toInt().coerceAtMost(image.height))
                    // The count is checked as each box is added, so the 501st region aborts the
                    // whole recognition.
                    if (boxes.size > 500) throw IllegalStateException("截图文字过于密集，请分段选择")
                }
                return boxes.sortedWith(compareBy({ it.top }, { it.left }))
            }
        }
    }

    private fun read(env: OrtEnvironment, session: OrtSession, image: OcrPixels, box: OcrLine, dictionary: List<String>): Pair<String, Float> {
        // The crop is scaled to 48 rows, keeping its aspect ratio. Example: a 200x40 box gives a
        // width of 240, clamped to 8..1280.
        val width = (ceil(48.0 * (box.right - box.left) / box.height).toInt()).coerceIn(8, 1280)
        // Columns from width up to paddedWidth are never written and stay 0f; for a 240-wide crop
        // that is columns 240 to 319.
        val paddedWidth = maxOf(320, width)
        val values = tensor(image, box, width, 48, paddedWidth, false)
        OnnxTensor.createTensor(env, FloatBuffer.wrap(values), longArrayOf(1, 3, 48, paddedWidth.toLong())).use { input ->
            session.run(mapOf(session.inputNames.first() to input)).use { result ->
                val output = result[0] as OnnxTensor
                val shape = output.info.shape; val classes = shape.last().toInt()
                // The dictionary holds the blank, the file's lines and the trailing space, and it
                // must match the model's class count exactly.
                if (classes != dictionary.size) throw IllegalStateException("本地 OCR 字典与模型不匹配")
                val probs = output.floatBuffer; val text = StringBuilder(); var score = 0f; var chars = 0; var last = -1
                // Greedy CTC decoding: skip blanks and repeated classes.
                repeat(shape[shape.size - 2].toInt()) { step ->
                    val offset = step * classes; var best = probs[offset]; var index = 0
                    for (candidate in 1 until classes) if (probs[offset + candidate] > best) { best = probs[offset + candidate]; index = candidate }
                    // Argmax sequence 0,5,5,0,5 emits class 5 twice: a repeat collapses only when
                    // no blank separates it. The confidence is the mean of the emitted maxima.
                    if (index != 0 && index != last) { text.append(dictionary[index]); score += best; chars++ }
                    last = index
                }
                return text.toString() to if (chars == 0) 0f else score / chars
            }
        }
    }

    private fun tensor(image: OcrPixels, box: OcrLine, width: Int, height: Int, paddedWidth: Int, detection: Boolean): FloatArray {
        val values = FloatArray(3 * height * paddedWidth)
        repeat(height) { y ->
            val sourceY = (box.top + (y + .5) * box.height / height - .5).coerceIn(0.0, image.height - 1.0)
            val y0 = sourceY.toInt(); val y1 = minOf(y0 + 1, image.height - 1); val wy = (sourceY - y0).toFloat()
            repeat(width) { x ->
                val sourceX = (box.left + (x + .5) * (box.right - box.left) / width - .5).coerceIn(0.0, image.width - 1.0)
                val x0 = sourceX.toInt(); val x1 = minOf(x0 + 1, image.width - 1); val wx = (sourceX - x0).toFloat()
                repeat(3) { channel ->
                    // Bilinear sample, then normalize per channel (detector) or to [-1, 1] (recognizer).
                    val value = ((pixelChannel(image, channel, x0, y0) * (1 - wx) + pixelChannel(image, channel, x1, y0) * wx) * (1 - wy) + (pixelChannel(image, channel, x0, y1) * (1 - wx) + pixelChannel(image, channel, x1, y1) * wx) * wy) / 255f
                    // The layout is channel-major with a row stride of paddedWidth, which lets
                    // read leave padding columns unwritten.
                    values[channel * height * paddedWidth + y * paddedWidth + x] = if (detection) (value - mean[channel]) / std[channel] else (value - .5f) / .5f
                }
            }
        }
        return values
    }

    /**
     * The pixel index is row-major. Channel 0 reads bits 0–7 and channel 2 reads bits 16–23, so
     * the top byte is never read.
     */
    private fun pixelChannel(image: OcrPixels, channel: Int, x: Int, y: Int): Float = ((image.argb[y * image.width + x] ushr (channel * 8)) and 0xff).toFloat()

    private companion object {
        // These are per-channel mean and standard deviation values, applied only to detector input
        // after scaling pixels to 0..1.
        val mean = floatArrayOf(.485f, .456f, .406f)
        val std = floatArrayOf(.229f, .224f, .225f)
    }
}
