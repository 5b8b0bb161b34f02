/*
 * Converts text to spoken Brazilian Portuguese with an offline Sherpa-ONNX VITS engine and plays
 * it through a streaming AudioTrack. Generated samples are cached in a size-limited in-memory LRU
 * map and as files under the app cache directory. Engine creation, phrase preparation and playback
 * all run as tasks on one single-thread executor, so they run one at a time in submission order.
 * Text is normalized, split into chunks of at most 220 characters, generated chunk by chunk and
 * joined with short pauses. A shared turn counter, incremented by speak and stop, makes older
 * speak tasks give up at each checkpoint before caching, registering, writing or waiting on audio.
 */
package com.obberex.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.util.Log
import com.k2fsa.sherpa.onnx.GeneratedAudio
import com.k2fsa.sherpa.onnx.GenerationConfig
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Voz masculina offline em português brasileiro (Faber, via Sherpa-ONNX), com cache do áudio
 * gerado em memória e em disco.
 */
object MaleOfflineVoice {
    /** Identifica a versão do áudio preparado nas chaves de cache. */
    private const val CACHE_VERSION = "ptbr-faber-full-v2-brasileira-nitida"
    /**
     * Cap on the total size of the prepared_voice directory, applied in putCache together with a
     * 64-file limit.
     */
    private const val MAX_DISK_CACHE_BYTES = 256L * 1024L * 1024L

    /**
     * Volatile because the engine is assigned on the executor thread but read by prepare's early
     * check on the caller's thread.
     */
    @Volatile
    private var engine: OfflineTts? = null
    /**
     * Guarded by the object's monitor; speak registers its track here and
     * detachAndStopCurrentTrack removes it.
     */
    @Volatile
    private var currentTrack: AudioTrack? = null

    /**
     * A speak call queued behind a long phrase preparation waits until that preparation finishes.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Turn counter: a speak task keeps its own value and stops as soon as the counter has moved
     * on.
     */
    private val generation = AtomicInteger(0)

    /** Amostras float já geradas, mantidas em memória (LRU) até um total máximo de amostras. */
    private const val MAX_CACHE_SAMPLES = 8_000_000
    /**
     * Running total of the array sizes held in audioCache, changed only by remember and reload
     * while the object's monitor is held.
     */
    private var cachedSamples = 0
    /**
     * The third constructor argument enables access order, so iteration starts at the least
     * recently read entry and remember evicts from there.
     */
    private val audioCache = object : LinkedHashMap<String, FloatArray>(16, 0.75f, true) {}

    /**
     * The inner null check covers two prepare calls queued before the first engine exists; a
     * creation failure is only logged.
     */
    @JvmStatic
    fun prepare(context: Context) {
        if (!VoicePackageManager.isInstalled(context) || engine != null) return
        executor.execute {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            try {
                if (engine == null) engine = createEngine(context.applicationContext)
            } catch (error: Throwable) {
                Log.e("MaleOfflineVoice", "Falha ao preparar a voz interna", error)
            }
        }
    }

    /**
     * Uses the same 0.75–1.20 clamp as speak, so a later speak at the stored speed finds these
     * keys; any exception abandons the remaining routines.
     */
    @JvmStatic
    fun prepareRoutinePhrases(context: Context) {
        if (!VoicePackageManager.isInstalled(context)) return
        val appContext = context.applicationContext
        executor.execute {
            try {
                val tts = engine ?: createEngine(appContext).also { engine = it }
                RoutineStore.load(appContext).filter { it.enabled }.forEach { item ->
                    val text = ReminderSpeechText.build(item.title, item.details, item.isMedication())
                    val speed = AppSettingsStore.voiceSpeed(appContext).coerceIn(0.75f, 1.20f)
                    val key = cacheKey(text, speed)
                    if (cached(appContext, key) == null) putCache(appContext, key, generate(tts, text, speed).samples)
                }
            } catch (error: Throwable) {
                Log.e("MaleOfflineVoice", "Falha ao preparar falas de rotina", error)
            }
        }
    }

    /**
     * JvmOverloads lets Java callers omit onDone.
     */
    @JvmStatic
    @JvmOverloads
    fun preparePhrases(context: Context, phrases: Array<String>, onDone: Runnable? = null) {
        preparePhrasesWithProgress(context, phrases, null, onDone)
    }

    /**
     * Reports progress per non-blank phrase, starting at 1 and ending at 100; already cached
     * phrases jump straight to 100. onDone runs on the executor thread in finally, even after an
     * error, or at once on the caller's thread when no voice is installed.
     */
    @JvmStatic
    fun preparePhrasesWithProgress(
        context: Context,
        phrases: Array<String>,
        progress: PreparationProgressListener?,
        onDone: Runnable?,
    ) {
        if (!VoicePackageManager.isInstalled(context)) {
            onDone?.run()
            return
        }
        val appContext = context.applicationContext
        executor.execute {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            try {
                val tts = engine ?: createEngine(appContext).also { engine = it }
                val speed = AppSettingsStore.voiceSpeed(appContext).coerceIn(0.75f, 1.20f)
                val validPhrases = phrases.filter { it.isNotBlank() }
                validPhrases.forEachIndexed { phraseIndex, text ->
                    progress?.onProgress(phraseIndex, validPhrases.size, text, 1)
                    val key = cacheKey(text, speed)
                    if (cached(appContext, key) == null) {
                        // Only values above the last reported percent are forwarded, so progress
                        // for a phrase never moves backwards.
                        var lastReported = 0
                        val samples = generate(tts, text, speed) { percent ->
                            if (percent > lastReported) {
                                lastReported = percent
                                progress?.onProgress(phraseIndex, validPhrases.size, text, percent)
                            }
                        }.samples
                        putCache(appContext, key, samples)
                    }
                    progress?.onProgress(phraseIndex, validPhrases.size, text, 100)
                }
            } catch (error: Throwable) {
                Log.e("MaleOfflineVoice", "Falha ao preparar conteúdos diários", error)
            } finally {
                onDone?.run()
            }
        }
    }

    /**
     * Bumping the turn and stopping the current track on the caller's thread cuts off earlier
     * speech at once, before the new task even starts.
     */
    @JvmStatic
    fun speak(
        context: Context,
        text: String,
        speed: Float = 1.0f,
        onError: Runnable? = null,
    ) {
        if (text.isBlank()) return
        val turn = generation.incrementAndGet()
        detachAndStopCurrentTrack()
        executor.execute {
            var newTrack: AudioTrack? = null
            try {
                val tts = engine ?: createEngine(context.applicationContext).also { engine = it }
                if (turn != generation.get()) return@execute
                // generationConfig narrows this again to 0.86–1.08, so speeds 0.75 and 0.86 give
                // identical audio but separate cache entries.
                val safeSpeed = speed.coerceIn(0.75f, 1.20f)
                val key = cacheKey(text, safeSpeed)
                val samples = cached(context.applicationContext, key)
                    ?: generate(tts, text, safeSpeed).samples.also {
                        if (turn == generation.get()) putCache(context.applicationContext, key, it)
                    }
                if (turn != generation.get()) return@execute
                // The buffer is at least 32,768 bytes, which is 16,384 mono 16-bit frames.
                val rate = tts.sampleRate()
                val minimumBytes = AudioTrack.getMinBufferSize(
                    rate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                )
                // USAGE_ALARM makes the system treat the speech as alarm audio.
                val audioTrack = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(rate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build(),
                    )
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(maxOf(minimumBytes, 32_768))
                    .build()
                newTrack = audioTrack
                // Without this locked check, a stop() arriving after the track was built would
                // never see it; the superseded track is stopped here and newTrack is cleared so
                // finally does not stop it again.
                synchronized(this) {
                    if (turn != generation.get()) {
                        stopSafely(audioTrack)
                        newTrack = null
                        return@execute
                    }
                    currentTrack = audioTrack
                }
                audioTrack.setVolume(1.0f)
                audioTrack.play()
                // Returns the number of 16-bit samples written, which equals frames because the
                // track is mono.
                val framesWritten = writeSamples(audioTrack, samples, turn)
                // Keeps the task running until the buffered audio has played, so finally does not
                // release the track early.
                awaitPlaybackComplete(audioTrack, framesWritten, rate, turn)
            } catch (error: Throwable) {
                Log.e("MaleOfflineVoice", "Falha ao carregar ou reproduzir a voz interna", error)
                if (turn == generation.get()) onError?.run()
            } finally {
                // Clears currentTrack only if it still points at this task's track, since a newer
                // speak may already have replaced it.
                synchronized(this) {
                    if (currentTrack === newTrack) currentTrack = null
                }
                newTrack?.let(::stopSafely)
            }
        }
    }

    @JvmStatic
    fun stop() {
        // Queued and running speak tasks see the new value at their next check and end without
        // playing.
        generation.incrementAndGet()
        detachAndStopCurrentTrack()
    }

    /**
     * Freeing the engine and clearing the memory cache happen on the executor, after earlier
     * tasks; disk cache files stay. prepare then queues a fresh engine creation.
     */
    @JvmStatic
    fun reload(context: Context) {
        stop()
        executor.execute {
            try {
                engine?.free()
            } catch (_: Throwable) {
            }
            engine = null
            synchronized(this) {
                audioCache.clear()
                cachedSamples = 0
            }
            prepare(context)
        }
    }

    @JvmStatic
    fun label(): String = "Faber • masculina • português brasileiro nítido • offline"

    @JvmStatic
    fun cacheGenerationId(): String = CACHE_VERSION

    /**
     * Only disk files count, not the memory cache; blank phrases are skipped and an array with no
     * non-blank phrases returns true.
     */
    @JvmStatic
    fun arePhrasesPrepared(context: Context, phrases: Array<String>): Boolean {
        if (!VoicePackageManager.isInstalled(context)) return false
        val speed = AppSettingsStore.voiceSpeed(context).coerceIn(0.75f, 1.20f)
        return phrases.filter { it.isNotBlank() }.all { phrase ->
            // Basta o arquivo de cache existir; as amostras não são carregadas aqui.
            cacheFile(context.applicationContext, cacheKey(phrase, speed)).isFile
        }
    }

    private fun createEngine(context: Context): OfflineTts {
        // Sem o pacote de voz instalado não há motor para criar.
        require(VoicePackageManager.isInstalled(context)) {
            "A voz natural ainda não foi instalada"
        }
        // The failing require throws IllegalArgumentException, which every calling task catches
        // and logs.
        val directory = VoicePackageManager.modelDirectory(context)
        // Model, tokens and espeak-ng data are read as absolute file paths inside the installed
        // voice directory.
        val config = OfflineTtsConfig(
            model = OfflineTtsModelConfig(
                vits = OfflineTtsVitsModelConfig(
                    model = File(directory, "pt_BR-faber-medium.onnx").absolutePath,
                    tokens = File(directory, "tokens.txt").absolutePath,
                    dataDir = File(directory, "espeak-ng-data").absolutePath,
                    noiseScale = 0.667f,
                    noiseScaleW = 0.80f,
                    lengthScale = 1.00f,
                ),
                numThreads = 2,
            ),
            maxNumSentences = 1,
            silenceScale = 0.12f,
        )
        // A null asset manager makes the engine load from the file-system paths above.
        return OfflineTts(assetManager = null, config = config)
    }

    private fun generationConfig(speed: Float): GenerationConfig {
        // Speaker id 0 is used for every call.
        return GenerationConfig(speed = speed.coerceIn(0.86f, 1.08f), sid = 0, numSteps = 8)
    }

    /**
     * Worked progress example: two 28-character chunks give totalCharacters 56. With a sample rate
     * of 16,000 and speed 1.0 the first chunk is estimated at 32,000 samples. After 16,000
     * samples, chunkPercent is 47 and overallPercent is (0 + 28·0.47)·100/56 = 23. When the text
     * normalizes to nothing, there are no chunks and the result is an empty array.
     */
    private fun generate(
        tts: OfflineTts,
        text: String,
        speed: Float,
        onProgress: ((Int) -> Unit)? = null,
    ): GeneratedAudio {
        val chunks = speechChunks(normalizeBrazilianPortuguese(text))
        val totalCharacters = chunks.sumOf { it.length.coerceAtLeast(1) }.coerceAtLeast(1)
        var completedCharacters = 0
        val parts = chunks.map { chunk ->
            var producedSamples = 0L
            val estimatedSamples = (
                chunk.length.coerceAtLeast(8) * tts.sampleRate() / (14.0f * speed)
            ).toLong().coerceAtLeast(1L)
            val generated = if (onProgress == null) {
                tts.generateWithConfig(chunk, generationConfig(speed))
            } else {
                // O callback recebe blocos de amostras; a duração do trecho é apenas estimada para a
                // barra de progresso, que fica abaixo de 100% até todos os trechos terminarem.
                tts.generateWithConfigAndCallback(chunk, generationConfig(speed)) { samples ->
                    producedSamples += samples.size.toLong()
                    val chunkPercent = ((producedSamples * 95L) / estimatedSamples)
                        .coerceIn(1L, 95L).toInt()
                    val overallPercent = ((completedCharacters + chunk.length * chunkPercent / 100f)
                        * 100f / totalCharacters).toInt().coerceIn(1, 99)
                    onProgress(overallPercent)
                    // The callback returns 1 for every block.
                    1
                }
            }
            completedCharacters += chunk.length.coerceAtLeast(1)
            // After each chunk, the exact share of characters finished is reported; 100 can only
            // appear after the last chunk.
            onProgress?.invoke((completedCharacters * 100 / totalCharacters).coerceIn(1, 100))
            generated.samples
        }
        // The pause between chunks is 0.075 s of samples, which stay zero, so it is silence.
        return GeneratedAudio(joinSamples(parts, (tts.sampleRate() * 0.075f).toInt()), tts.sampleRate())
    }

    private fun speechChunks(text: String): List<String> {
        // The ellipsis becomes a period so the sentence split below also breaks there.
        var working = text.replace(Regex("[\\r\\n\\t]+"), " ")
        working = working.replace(Regex("\\s+"), " ").trim()
        working = working.replace('…', '.')
        if (working.isEmpty()) return emptyList()

        // Breaks only after ., ! or ? followed by whitespace, keeping the punctuation with its
        // sentence.
        return working.split(Regex("(?<=[.!?])\\s+"))
            .flatMap { splitClause(it.trim()) }
            .filter { it.isNotBlank() }
    }

    /**
     * Example: a 300-character sentence with commas is cut after each comma, semicolon or colon,
     * and before the listed connective words. The pieces are then packed back together, joined by
     * spaces, while they fit in 220 characters. A packed piece still over 220 recurses and falls
     * to word splitting, since it has no split points left.
     */
    private fun splitClause(value: String): List<String> {
        if (value.isBlank()) return emptyList()
        if (value.length <= 220) return listOf(value)

        val semanticPieces = value.split(
            Regex(
                "(?<=[,;:])\\s+|\\s+(?=(?:mas|porém|porque|quando|enquanto|ainda assim|significa|reconheça|escolha|permita)\\b)",
                RegexOption.IGNORE_CASE,
            )
        )
        if (semanticPieces.size > 1) {
            val packed = mutableListOf<String>()
            var current = ""
            semanticPieces.forEach { piece ->
                current = if (current.isEmpty()) {
                    piece
                } else if (current.length + piece.length + 1 <= 220) {
                    "$current $piece"
                } else {
                    packed += splitClause(current); piece
                }
            }
            if (current.isNotEmpty()) packed += splitClause(current)
            return packed
        }

        // Sem pontos de quebra naturais, dividimos por palavra inteira em blocos de até 200 caracteres.
        val result = mutableListOf<String>()
        var current = StringBuilder()
        // A single word longer than 200 characters still becomes its own block.
        value.split(' ').forEach { word ->
            if (current.isNotEmpty() && current.length + word.length + 1 > 200) {
                result += current.toString()
                current = StringBuilder()
            }
            if (current.isNotEmpty()) current.append(' ')
            current.append(word)
        }
        if (current.isNotEmpty()) result += current.toString()
        return result
    }

    /**
     * Examples of the time rule: "08:30" becomes "8 e meia", "7:00" becomes "7 horas" and "14:05"
     * becomes "14 horas e 5 minutos". Units are replaced only as whole words, in any case.
     */
    private fun normalizeBrazilianPortuguese(value: String): String {
        var pronounceable = value.replace(Regex("[\\r\\n\\t]+"), " ")
        pronounceable = pronounceable.replace(Regex("\\s+"), " ").trim()
        pronounceable = pronounceable.replace("&", " e ")
        pronounceable = pronounceable.replace(Regex("\\bIMC\\b", RegexOption.IGNORE_CASE), "I M C")
        pronounceable = pronounceable.replace(
            Regex("\\bBPM\\b", RegexOption.IGNORE_CASE),
            "batimentos por minuto",
        )
        pronounceable = pronounceable.replace(Regex("\\bkg\\b", RegexOption.IGNORE_CASE), "quilos")
        pronounceable = pronounceable.replace(Regex("\\bml\\b", RegexOption.IGNORE_CASE), "mililitros")
        pronounceable = pronounceable.replace(Regex("\\bmg\\b", RegexOption.IGNORE_CASE), "miligramas")
        // Horários HH:MM viram texto falado em vez de dígitos soltos.
        pronounceable = pronounceable.replace(Regex("\\b([01]?\\d|2[0-3]):([0-5]\\d)\\b")) { match ->
            val hour = match.groupValues[1].toInt()
            when (val minute = match.groupValues[2].toInt()) {
                0 -> "$hour horas"
                30 -> "$hour e meia"
                else -> "$hour horas e $minute minutos"
            }
        }
        return Regex("\\s+").replace(pronounceable, " ").trim()
    }

    private fun joinSamples(parts: List<FloatArray>, pauseSamples: Int = 0): FloatArray {
        // Example: three parts of 100 samples with a pause of 1,653 give 300 + 2·1,653 = 3,606
        // samples.
        val resultSize = parts.sumOf { it.size } + if (parts.size > 1) pauseSamples * (parts.size - 1) else 0
        val joined = FloatArray(resultSize)
        var offset = 0
        parts.forEachIndexed { index, samples ->
            samples.copyInto(joined, offset)
            offset += samples.size
            if (index < parts.lastIndex) offset += pauseSamples
        }
        return joined
    }

    /**
     * A sample of 0.5 becomes 16,383. Blocking writes of up to 4,096 samples let a turn change
     * stop playback between blocks. A zero or negative return, as after the track is stopped, ends
     * the loop.
     */
    private fun writeSamples(track: AudioTrack, samples: FloatArray, turn: Int = generation.get()): Int {
        val pcm = ShortArray(samples.size)
        for (index in samples.indices) {
            // Limita a [-1, 1] antes de converter para PCM de 16 bits.
            pcm[index] = (samples[index].coerceIn(-1.0f, 1.0f) * Short.MAX_VALUE).toInt().toShort()
        }
        var offset = 0
        while (offset < pcm.size && turn == generation.get()) {
            val requested = minOf(4096, pcm.size - offset)
            val written = track.write(pcm, offset, requested, AudioTrack.WRITE_BLOCKING)
            if (written <= 0) break
            offset += written
        }
        return offset
    }

    /**
     * Example: 44,100 frames at 22,050 Hz expect 2,000 ms, so polling every 15 ms gives up after 4
     * s. The expected time is never below 500 ms.
     */
    private fun awaitPlaybackComplete(track: AudioTrack, framesWritten: Int, sampleRate: Int, turn: Int) {
        if (framesWritten <= 0 || turn != generation.get()) return
        val expectedMillis = (framesWritten * 1000L / sampleRate).coerceAtLeast(500L)
        val deadline = SystemClock.elapsedRealtime() + expectedMillis + 2000L
        while (turn == generation.get() && SystemClock.elapsedRealtime() < deadline) {
            val head = try {
                // The head position is an unsigned 32-bit count, so it is masked into a
                // non-negative long.
                track.playbackHeadPosition.toLong() and 0xffffffffL
            } catch (_: Throwable) {
                return
            }
            if (head >= framesWritten) return
            SystemClock.sleep(15)
        }
    }

    private fun detachAndStopCurrentTrack() {
        // The track is taken out under the lock but stopped outside it, so only the caller that
        // removed it stops it here.
        val track = synchronized(this) {
            val value = currentTrack
            currentTrack = null
            value
        }
        track?.let(::stopSafely)
    }

    /**
     * The speed appears in Float.toString form, for example "1.0", so keys are stable for the same
     * clamped value.
     */
    private fun cacheKey(text: String, speed: Float): String = "$CACHE_VERSION:$speed:$text"

    @Synchronized
    private fun cached(context: Context, key: String): FloatArray? {
        audioCache[key]?.let { return it }
        val file = cacheFile(context, key)
        if (!file.exists()) return null
        return try {
            DataInputStream(file.inputStream().buffered()).use { input ->
                val sampleCount = input.readInt()
                if (sampleCount <= 0 || sampleCount > MAX_CACHE_SAMPLES) return null
                FloatArray(sampleCount) { input.readFloat() }.also { remember(key, it) }
            }
        } catch (_: Throwable) {
            file.delete()
            null
        }
    }

    @Synchronized
    private fun putCache(context: Context, key: String, samples: FloatArray) {
        remember(key, samples)
        // The memory copy is kept even if the disk write fails; a partly written file is removed.
        try {
            val file = cacheFile(context, key)
            file.parentFile?.mkdirs()
            DataOutputStream(file.outputStream().buffered()).use { output ->
                output.writeInt(samples.size)
                samples.forEach(output::writeFloat)
            }
            file.parentFile?.listFiles()?.sortedByDescending { it.lastModified() }?.let { files ->
                var usedBytes = 0L
                files.forEachIndexed { fileIndex, item ->
                    usedBytes += item.length()
                    // Mantém no disco só os 64 arquivos mais recentes, somando no máximo 256 MB.
                    if (fileIndex >= 64 || usedBytes > MAX_DISK_CACHE_BYTES) item.delete()
                }
            }
        } catch (_: Throwable) {
            runCatching { cacheFile(context, key).delete() }
        }
    }

    /**
     * Callers hold the object's monitor. Replacing a key first subtracts the old size; an array
     * larger than the cap alone ends up evicted as well, since eviction continues through the new
     * last entry.
     */
    private fun remember(key: String, samples: FloatArray) {
        audioCache.remove(key)?.let { cachedSamples -= it.size }
        audioCache[key] = samples
        cachedSamples += samples.size
        val iterator = audioCache.entries.iterator()
        while (cachedSamples > MAX_CACHE_SAMPLES && iterator.hasNext()) {
            val removed = iterator.next()
            cachedSamples -= removed.value.size
            iterator.remove()
        }
    }

    /**
     * The SHA-256 hex digest of the key gives a fixed 64-character file name whatever the text
     * length.
     */
    private fun cacheFile(context: Context, key: String): File {
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
            .joinToString(separator = "") { "%02x".format(it) }
        return File(context.cacheDir, "prepared_voice/$digest.pcmf")
    }

    /**
     * Each step is wrapped separately so a failing pause, flush or stop cannot skip release; a
     * second call on the same track is absorbed the same way.
     */
    private fun stopSafely(track: AudioTrack) {
        runCatching { track.pause() }
        runCatching { track.flush() }
        runCatching { track.stop() }
        runCatching { track.release() }
    }
}
