/*
 * Stand-in for the Sherpa-ONNX offline text-to-speech engine (package com.k2fsa.sherpa.onnx),
 * a native neural renderer that no package registry serves. It checks that the model files
 * exist and renders plain audio whose length follows the text and the speed; it is not a voice.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import kotlin.math.sin

data class OfflineTtsVitsModelConfig(
    val model: String = "",
    val tokens: String = "",
    val dataDir: String = "",
    val noiseScale: Float = 0.667f,
    val noiseScaleW: Float = 0.8f,
    val lengthScale: Float = 1.0f,
)

data class OfflineTtsModelConfig(
    val vits: OfflineTtsVitsModelConfig = OfflineTtsVitsModelConfig(),
    val numThreads: Int = 1,
)

data class OfflineTtsConfig(
    val model: OfflineTtsModelConfig = OfflineTtsModelConfig(),
    val maxNumSentences: Int = 1,
    val silenceScale: Float = 0.2f,
)

data class GenerationConfig(
    val speed: Float = 1.0f,
    val sid: Int = 0,
    val numSteps: Int = 5,
)

class GeneratedAudio(val samples: FloatArray, val sampleRate: Int)

class OfflineTts(assetManager: AssetManager? = null, val config: OfflineTtsConfig) {
    private var released = false

    /**
     * assetManager is never used here: the model and tokens must be files on disk, whereas the
     * library loads them from the app's assets when an AssetManager is passed.
     */
    init {
        val vits = config.model.vits
        require(File(vits.model).isFile) { "model file not found: ${vits.model}" }
        require(File(vits.tokens).isFile) { "tokens file not found: ${vits.tokens}" }
    }

    /**
     * This stub returns a fixed 22050, while the library reports the loaded model's own rate.
     */
    fun sampleRate(): Int = SAMPLE_RATE

    fun generateWithConfig(text: String, config: GenerationConfig): GeneratedAudio =
        GeneratedAudio(render(text, config.speed), SAMPLE_RATE)

    fun generateWithConfigAndCallback(
        text: String,
        config: GenerationConfig,
        callback: (FloatArray) -> Int,
    ): GeneratedAudio {
        val samples = render(text, config.speed)
        var start = 0
        while (start < samples.size) {
            val end = minOf(samples.size, start + BLOCK)
            if (callback(samples.copyOfRange(start, end)) == 0) break
            start = end
        }
        return GeneratedAudio(samples, SAMPLE_RATE)
    }

    fun free() {
        released = true
    }

    /** About 14 characters a second at speed 1, a soft tone per character. */
    private fun render(text: String, speed: Float): FloatArray {
        check(!released) { "engine freed" }
        val perCharacter = (SAMPLE_RATE / (14.0f * speed.coerceAtLeast(0.1f))).toInt()
        val samples = FloatArray(text.length * perCharacter)
        text.forEachIndexed { index, character ->
            val frequency = 120.0 + (character.code % 40) * 5.0
            for (i in 0 until perCharacter) {
                samples[index * perCharacter + i] =
                    (0.2 * sin(2.0 * Math.PI * frequency * i / SAMPLE_RATE)).toFloat()
            }
        }
        return samples
    }

    private companion object {
        const val SAMPLE_RATE = 22050
        const val BLOCK = 4096
    }
}
