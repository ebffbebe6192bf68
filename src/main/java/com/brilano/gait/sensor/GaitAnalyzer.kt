package com.brilano.gait.sensor

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * GaitAnalyzer
 * 
 * Processes accelerometer and gyroscope samples in real-time to detect steps and calculate gait metrics.
 * Includes FFT-based Freezing of Gait (FOG) detection and 
 * Band Energy (Elo, Ehi) analysis.
 */
class GaitAnalyzer(private val userHeightCm: Float = 170f) {

  // ====== Configuration ======
  private val SAMPLE_RATE = 50 // Hz

  /**
   * 0.3 s × 50 Hz = 15 frames. Exits closer than this to the last accepted step are not counted.
   */
  private val MIN_PEAK_INTERVAL = (0.3 * SAMPLE_RATE).toInt() // 0.3s -> 15 frames (Cadence 200/min Max)
  /**
   * 2.0 s × 50 Hz = 100 frames. A longer gap is treated as a pause, not a step interval.
   */
  private val MAX_PEAK_INTERVAL = (2.0 * SAMPLE_RATE).toInt() // 2.0s -> 100 frames (Cadence 30/min Min)

  // Trend Removal Filter (DC Blocking) - Removes gravity and slow drift
  private val HIGH_PASS_ALPHA = 0.95f

  // Not used by the current step detector
  private val STEP_THRESHOLD_FACTOR = 1.2f 

  // Turn detection: gyroscope magnitude hysteresis
  private val TURN_ENTER_RAD = 0.60f  // Enter turn state above ~34 degrees/sec
  private val TURN_EXIT_RAD = 0.35f   // Exit turn state below ~20 degrees/sec
  private val TURN_WINDOW = 25        // Rolling window size (0.5 sec) for smoothing
  
  // Turn duration limits
  private val TURN_MIN_FRAMES = 10    // Minimum 0.2 sec
  private val TURN_MAX_FRAMES = 250   // Maximum 5.0 sec

  // ====== Core State ======
  private var frameCount = 0
  private var stepCount = 0
  private var currentStepPeak = 0f // Track peak of current step

  var totalSteps = 0 // Unified counter
    private set
  private val stepIntervals = mutableListOf<Int>()
  private val stepAmplitudes = mutableListOf<Float>()

  // ====== Current Status ======
  var currentAccelX = 0f
    private set

  var currentAccelY = 0f
    private set

  var currentAccelZ = 0f
    private set

  var currentMagnitude = 0f
    private set

  // ====== Gait Parameters ======
  var cadence = 0.0        // steps/min
    private set
  var stepLength = 0.0     // meters
    private set
  var speed = 0.0          // m/s
    private set
  var stepVariability = 0.0 // CV%
    private set

  // ====== Internal State ======
  private var lastPeakFrame = -MIN_PEAK_INTERVAL
  private var prevMagnitude = 0f // For high-pass filter
  private var filteredMag = 0f   // Previous output of high-pass filter
  private var isInStep = false   // Physics-based step state

  // Current magnitude for display (filtered)
  private var magnitudeBuffer = FloatArray(5)
  private var bufferIdx = 0

  // Turn detection state
  var turnCount = 0
    private set
  var lastTurnDurationSec = 0.0           // seconds
    private set
  private var inTurn = false
  private var turnStartFrame = -1
  private var statsBaseFrame = 0  // frameCount at last resetStatistics() — for relative timestamps
  // Turn time info for UI display
  var lastTurnStartSec: Double = 0.0
    private set
  var lastTurnEndSec: Double = 0.0
    private set

  private val turnGyroWindow = FloatArray(TURN_WINDOW)
  private var turnGyroIdx = 0

  var isWalking = false
    private set

  // ====== Public API ======

  /** Full reset - clears all state. */
  fun reset() {
    frameCount = 0
    statsBaseFrame = 0
    stepCount = 0
    currentStepPeak = 0f  // Reset peak
    totalSteps = 0
    stepIntervals.clear()
    stepAmplitudes.clear()
    lastPeakFrame = -MIN_PEAK_INTERVAL
    prevMagnitude = 0f
    filteredMag = 0f
    isInStep = false
    turnCount = 0
    lastTurnDurationSec = 0.0
    inTurn = false
    turnStartFrame = -1
    turnGyroIdx = 0
    turnGyroWindow.fill(0f)
    currentMagnitude = 0f
    isWalking = false
    cadence = 0.0
    stepLength = 0.0
    speed = 0.0
    stepVariability = 0.0
    
    // PD analysis reset
    gaitScore = 100.0
    bradykinesiaScore = 0.0
    freezingScore = 0.0
    pdGaitScore = 0.0
    gaitType = GaitType.NORMAL
    walkELowBuf.clear()
    walkEHighBuf.clear()
    eRecalcCounter = 0
    walkingELowMedian = 0.0
    walkingEHighMedian = 0.0
    eGaitRiskScore = 0.0
    
    // FOG detection reset
    bufferIdx = 0
    magnitudeBuffer = FloatArray(5)
    fftRingBuffer.fill(0f)
    fftBufferPos = 0
    fftBufferFull = false
    freezeFrames = 0
    fogActive = false
    fogEpisodeCount = 0
    fogRatio = 0f
    isFreezing = false
    // fogSeverity reset
    fogSeverity = 0f
    
    // Turn inhibit and band-energy filter state
    isTurning = false
    turnInhibitCounter = 0
    // Zeroing the biquad states makes the next session start without ringing from previous input.
    // resetStatistics deliberately keeps them.
    sl0.fill(0f); sl1.fill(0f); sh0.fill(0f); sh1.fill(0f)
    eLowHist.clear(); eHighHist.clear()
    eLow = 0f; eHigh = 0f
    freezeV4.reset()
  }

  /** Reset only statistics (steps, cadence, stepLength, speed, etc.), keep frameCount, filters, and Band Energy history. */
  fun resetStatistics() {
    stepCount = 0
    totalSteps = 0
    stepIntervals.clear()
    stepAmplitudes.clear()
    // Puts the anchor exactly MIN_PEAK_INTERVAL back, so the first step exit after a statistics
    // reset already passes the minimum-interval check.
    lastPeakFrame = frameCount - MIN_PEAK_INTERVAL
    isInStep = false
    currentStepPeak = 0f  // Reset peak
    cadence = 0.0
    stepLength = 0.0
    speed = 0.0
    stepVariability = 0.0
    turnCount = 0
    lastTurnDurationSec = 0.0
    turnStartFrame = -1
    inTurn = false
    turnGyroIdx = 0
    turnGyroWindow.fill(0f)
    statsBaseFrame = frameCount

    isWalking = false
    
    // PD analysis reset
    gaitScore = 100.0
    bradykinesiaScore = 0.0
    freezingScore = 0.0
    pdGaitScore = 0.0
    gaitType = GaitType.NORMAL
    walkELowBuf.clear()
    walkEHighBuf.clear()
    eRecalcCounter = 0
    walkingELowMedian = 0.0
    walkingEHighMedian = 0.0
    eGaitRiskScore = 0.0
    
    // FOG detection reset (keep FFT buffer running, just reset scores)
    freezeFrames = 0
    fogActive = false
    fogRatio = 0f
    isFreezing = false
    fogSeverity = 0f
    isTurning = false
    turnInhibitCounter = 0
    // Freeze detector statistics reset
    freezeV4.resetStatistics()
    // Read after freezeV4.resetStatistics() so the exposed episode count matches the detector's
    // reset count.
    fogEpisodeCount = freezeV4.freezeCount
  }

  /**
   * Process a single accelerometer and gyroscope sample.
   * Call this at a consistent rate (ideally 50Hz).
   */
  fun processFrame(ax: Float, ay: Float, az: Float, gx: Float, gy: Float, gz: Float) {
    frameCount++

    // 1. Update status
    currentAccelX = ax
    currentAccelY = ay
    currentAccelZ = az
    
    // 2. Magnitude calc
    val mag = sqrt(ax * ax + ay * ay + az * az)
    currentMagnitude = mag

    // 4. High-Pass Filter (Removes Gravity & Slow Drift)
    // y[i] = alpha * (y[i-1] + x[i] - x[i-1])
    // This effectively subtracts the slow gravity component and keeps the fast wiggly steps
    filteredMag = HIGH_PASS_ALPHA * (filteredMag + mag - prevMagnitude)
    // Must be stored after the filter line, which needs the previous sample's magnitude.
    prevMagnitude = mag

    // 5. FFT Ring Buffer Fill
    fftRingBuffer[fftBufferPos % FFT_SIZE] = filteredMag
    fftBufferPos++
    if (fftBufferPos >= FFT_SIZE) fftBufferFull = true

    // 6. Band Energy (Elo, Ehi) — for energy rollup
    val mag_ac = mag - 9.80665f
    // Subtracting standard gravity brings the input near zero before the band-pass filters, which
    // start from zeroed state.
    val lowBand = bandpass05_3Strict(mag_ac)
    val highBand = bandpass3_6(mag_ac)
    updateBandEnergy(lowBand, highBand)

    // ── FOG Detection via FreezeDetectorV4 ──
    freezeV4.onSample(eLow, eHigh)
    isFreezing = freezeV4.isFrozen
    fogEpisodeCount = freezeV4.freezeCount
    // The 0.05 keeps the ratio finite while eLow is 0, for example before the first 50 band
    // samples. With eLow = 0.2 and eHigh = 0.5 the ratio is 0.5 / 0.25 = 2.0.
    fogRatio = eHigh / (eLow + 0.05f)
    // Piecewise linear and continuous at 1.5, 2.0 and 3.0. A ratio of 2.5 gives 30 + 0.5 × 40 =
    // 50, and any ratio of 5.0 or more gives 100.
    fogSeverity = when {
        fogRatio <= 1.5f -> 0f
        fogRatio <= 2.0f -> ((fogRatio - 1.5f) / 0.5f) * 30f
        fogRatio <= 3.0f -> 30f + ((fogRatio - 2.0f) / 1.0f) * 40f
        else -> 70f + min((fogRatio - 3.0f) / 2.0f * 30f, 30f)
    }.coerceIn(0f, 100f)

    // 7. Logic

    // A. Peak Detection (5-tap Moving Average to reduce noise)
    magnitudeBuffer[bufferIdx % 5] = filteredMag
    // During the first four frames the average includes the zero-filled slots, so early values are
    // pulled toward zero.
    bufferIdx++
    val avgMag = magnitudeBuffer.average().toFloat()

    detectStep(avgMag)

    // B. Turn Detection
    detectTurn(gx, gy, gz)
    
    // 8. Smart Inhibit Bridge — block FOG episodes during turns
    if (isTurning) {
      // isTurning was set by detectTurn in this same frame. The counter restarts at 50 on every
      // turning frame and runs down only after the turn ends.
      turnInhibitCounter = TURN_INHIBIT_FRAMES
    } else if (turnInhibitCounter > 0) {
      turnInhibitCounter--
    }
    // Inhibit is true while turning or while the 1 s countdown after a turn is still above zero.
    freezeV4.turnInhibit = turnInhibitCounter > 0 || isTurning
    
    // ── PD Gait Analysis ──
    updateGaitParameters()
    // Must follow updateGaitParameters, because it reads the isWalking value set there.
    updateEnergyFeatures()
    // Runs last because it reads cadence, stepLength, speed and stepVariability, and the energy
    // risk updated just above.
    updatePDGaitScore()
  }

  // ====== Step Detection ======
  // Hysteresis-based detection on the smoothed signal
  private fun detectStep(signal: Float) {
    // Measured from the last accepted step exit, not from the signal maximum.
    val frameCountSinceLastPeak = frameCount - lastPeakFrame

    // Step 1: Entering a High State
    // Requires a solid positive force
    if (signal > 0.3f && !isInStep) {
      // Hysteresis: enter above 0.3, leave below 0.1. Values in between keep the current state, so
      // noise near one threshold cannot toggle it.
      isInStep = true
      currentStepPeak = signal
    }

    // While in a step, track the highest point of the bounce
    if (isInStep) {
      // Only used as the stored step amplitude. It has no effect on step acceptance.
      if (abs(signal) > currentStepPeak) {
        currentStepPeak = abs(signal)
      }
    }

    // Step 2: Exiting a High State
    if (isInStep && signal < 0.1f) {
      isInStep = false

      // Only intervals within 15..100 frames count as steps. A shorter exit leaves lastPeakFrame
      // unchanged, so it merges into the next interval.
      if (frameCountSinceLastPeak <= MAX_PEAK_INTERVAL && frameCountSinceLastPeak >= MIN_PEAK_INTERVAL) {
          stepCount++
          totalSteps++
          stepIntervals.add(frameCountSinceLastPeak)
          stepAmplitudes.add(currentStepPeak)
          lastPeakFrame = frameCount
      } else if (frameCountSinceLastPeak > MAX_PEAK_INTERVAL) {
          // After a pause the anchor moves without recording an interval, so the first step after
          // a pause never adds a 100+ frame interval.
          lastPeakFrame = frameCount
      }
      
      currentStepPeak = 0f
    }
  }

  // ====== Turn Detection ======
  // Uses gyroscope magnitude with rolling average + hysteresis (0.6/0.35 rad/s)
  private fun detectTurn(gx: Float, gy: Float, gz: Float) {
    // Rotation magnitude (max of axis absolute values)
    val rotMag = max(abs(gx), max(abs(gy), abs(gz)))

    // Rolling window average (0.5s)
    turnGyroWindow[turnGyroIdx % TURN_WINDOW] = rotMag
    turnGyroIdx++
    val windowCount = min(turnGyroIdx, TURN_WINDOW)
    // Divides by the number of filled slots, so the first 24 frames average only the samples seen
    // so far.
    val rotAvg = (0 until windowCount).fold(0f) { acc, i -> acc + turnGyroWindow[i] } / windowCount

    // Hysteresis state machine
    if (!inTurn && rotAvg > TURN_ENTER_RAD) {
      // Enter turn
      inTurn = true
      turnStartFrame = frameCount
    } else if (inTurn && rotAvg < TURN_EXIT_RAD) {
      // Exit turn
      inTurn = false
      val durationFrames = frameCount - turnStartFrame
      // Filter out too short or too long rotations
      if (durationFrames in TURN_MIN_FRAMES..TURN_MAX_FRAMES) {
          // Only turns of 10..250 frames (0.2–5.0 s) are counted. Shorter or longer rotations
          // still clear the turn state.
          turnCount++
          lastTurnDurationSec = durationFrames.toDouble() / SAMPLE_RATE
          // Store turn time window for graph display
          val startFrameAbs = (turnStartFrame - statsBaseFrame).coerceAtLeast(0)
          lastTurnStartSec = startFrameAbs.toDouble() / SAMPLE_RATE
          val endFrameAbs = frameCount - statsBaseFrame
          lastTurnEndSec = endFrameAbs.toDouble() / SAMPLE_RATE
      }
      turnStartFrame = -1
    }
    isTurning = inTurn
  }

  // ====== Biquad Band-Pass Filters (state-stored) ======

  private fun biquad(x: Float, st: FloatArray, b0: Float, b1: Float, b2: Float, a1: Float, a2: Float): Float {
    val y = b0*x + b1*st[0] + b2*st[1] - a1*st[2] - a2*st[3]
    // st[1] must take the old st[0] before st[0] is overwritten, and likewise for the output pair.
    st[1] = st[0]; st[0] = x; st[3] = st[2]; st[2] = y
    return y
  }

  private fun bandpass05_3Strict(x: Float): Float {
    // Two cascaded sections, each with its own state array. The second section's numerator 1 − 2 +
    // 1 sums to zero, so it passes no DC.
    val y = biquad(x, sl0,
      0.020083366f, 0.040166732f, 0.020083366f, -1.5977832f, 0.6929224f)
    return biquad(y, sl1,
      1.0f, -2.0f, 1.0f, -1.9207935f, 0.92557484f)
  }

  private fun bandpass3_6(x: Float): Float {
    val y = biquad(x, sh0,
      0.027859766f, 0.055719532f, 0.027859766f, -1.3261538f, 0.7207857f)
    return biquad(y, sh1,
      1.0f, -2.0f, 1.0f, -1.6612058f, 0.8142774f)
  }

  // ====== Band Energy (Elo, Ehi) ======

  private fun updateBandEnergy(lowStrict: Float, high: Float) {
    val eL = lowStrict * lowStrict
    val eH = high * high
    eLowHist.addLast(eL)
    eHighHist.addLast(eH)
    // Keeps the last 50 squared samples (1 s). Both deques are trimmed together, so their sizes
    // always match.
    if (eLowHist.size > SAMPLE_RATE) {
      eLowHist.removeFirst(); eHighHist.removeFirst()
    }
    // Until 50 samples exist, eLow and eHigh keep their previous values, which are 0 after a full
    // reset.
    if (eLowHist.size >= SAMPLE_RATE) {
      var sumL = 0f; var sumH = 0f
      for (v in eLowHist) sumL += v
      for (v in eHighHist) sumH += v
      // RMS of the band. A constant band output of 0.5 gives sqrt(50 × 0.25 / 50) = 0.5.
      eLow = kotlin.math.sqrt(sumL / SAMPLE_RATE)
      eHigh = kotlin.math.sqrt(sumH / SAMPLE_RATE)
    }
  }

  // ====== Gait Parameter Calculation ======
  private fun updateGaitParameters() {
    // Check if we've been inactive for too long (1.5s)
    val maxFramesInactive = (SAMPLE_RATE * 1.5).toInt()
    val framesSinceLastPeak = frameCount - lastPeakFrame
    
    // No accepted step for more than 75 frames (1.5 s) clears all gait metrics and isWalking.
    if (framesSinceLastPeak > maxFramesInactive) {
        cadence = 0.0
        stepLength = 0.0
        speed = 0.0
        stepVariability = 0.0
        isWalking = false
        return
    }

    // At least 3 intervals, which is 4 accepted steps, are needed before any metric is reported.
    if (stepIntervals.size < 3) { 
        cadence = 0.0
        stepLength = 0.0
        speed = 0.0
        stepVariability = 0.0
        isWalking = false
        return
    }
    
    // Use a sliding window (last 10 steps) for responsive metrics
    val windowSize = 10
    val recentIntervals = stepIntervals.takeLast(min(stepIntervals.size, windowSize))
    val recentAmpls = stepAmplitudes.takeLast(min(stepAmplitudes.size, windowSize))

    // Calculate Cadence based on recent window
    val avgInterval = recentIntervals.map { it.toDouble() }.average()
    val avgIntervalSec = avgInterval / SAMPLE_RATE // frames to sec
    // An average interval of 30 frames is 0.6 s, which gives 60 / 0.6 = 100 steps/min.
    cadence = if (avgIntervalSec > 0) 60.0 / avgIntervalSec else 0.0

    // Step length using empirical formula: 0.415 * Height
    val heightMeter = userHeightCm / 100f
    // Depends only on height, so it is constant per instance. 170 cm gives 0.415 × 1.7 = 0.7055 m.
    stepLength = (0.415 * heightMeter).coerceIn(0.3, 1.0)

    // Calculate Speed
    speed = cadence * stepLength / 60.0 // m/s

    // Step Variability (CV) based on recent window
    if (recentIntervals.size >= 3) {
        val mean = recentIntervals.map { it.toDouble() }.average()
        // Population variance (divides by n). Intervals 28, 30, 32 give SD 1.633 and CV 5.44 %.
        val variance = recentIntervals.map { (it - mean) * (it - mean) }.average()
        val stdDev = sqrt(variance)
        stepVariability = if (mean > 0) (stdDev / mean) * 100.0 else 0.0
    }

    // After the clamp above, stepLength is at least 0.3, so cadence alone decides this.
    isWalking = cadence > 30 && stepLength > 0.2
  }

  // ====== FFT Implementation (Radix-2 Cooley-Tukey) ======

  private fun prepareFftInput() {
    val start = fftBufferPos % FFT_SIZE
    for (i in 0 until FFT_SIZE) {
        val srcIdx = (start + i) % FFT_SIZE
        fftReal[i] = fftRingBuffer[srcIdx]
        fftImag[i] = 0f
    }
  }

  private fun fft() {
    val n = FFT_SIZE
    
    // 1. Bit-reversal permutation
    var j = 0
    for (i in 0 until n) {
        if (i < j) {
            var tmp = fftReal[i]; fftReal[i] = fftReal[j]; fftReal[j] = tmp
            tmp = fftImag[i]; fftImag[i] = fftImag[j]; fftImag[j] = tmp
        }
        var m = n / 2
        while (m >= 1 && j >= m) {
            j -= m
            m /= 2
        }
        j += m
    }

    // 2. Butterfly computations
    var len = 2
    while (len <= n) {
        val ang = (-2.0 * Math.PI / len).toFloat()
        
        var i = 0
        while (i < n) {
            var wReal = 1f
            var wImag = 0f
            for (k in 0 until len / 2) {
                val uReal = fftReal[i + k]
                val uImag = fftImag[i + k]
                val vReal = fftReal[i + k + len / 2] * wReal - fftImag[i + k + len / 2] * wImag
                val vImag = fftReal[i + k + len / 2] * wImag + fftImag[i + k + len / 2] * wReal
                
                fftReal[i + k] = uReal + vReal
                fftImag[i + k] = uImag + vImag
                fftReal[i + k + len / 2] = uReal - vReal
                fftImag[i + k + len / 2] = uImag - vImag
                
                // Twiddle factor for the next index: exp(i * ang * (k + 1))
                val theta = ((k + 1) * ang).toDouble()
                wReal = cos(theta).toFloat()
                wImag = sin(theta).toFloat()
            }
            i += len
        }
        len *= 2
    }
  }

  private fun bandPower(startBin: Int, endBin: Int): Float {
    var power = 0f
    for (b in startBin..endBin) {
        if (b < FFT_HALF) { // Only calculate for first half (Nyquist limit)
            val re = fftReal[b]
            val im = fftImag[b]
            power += re * re + im * im
        }
    }
    return power
  }

  private fun runFogDetection() {
    // Smart Inhibit Logic: Use internal turn state
    if (turnInhibitCounter > 0) {
      fogRatio = 0f
      isFreezing = false
      return
    }

    prepareFftInput()
    fft()

    val locoPower = bandPower(LOCO_BIN_START, LOCO_BIN_END)
    val freezePower = bandPower(FREEZE_BIN_START, FREEZE_BIN_END)
    
    // Ratio (FOG Index)
    fogRatio = if (locoPower > 0.001f) freezePower / locoPower else 0f

    // Detection Logic: freeze band power high relative to loco band power
    // Energy Threshold check (locoPower > 0.01) ensures we don't detect stillness as freezing
    if (fogRatio > FOG_RATIO_THRESHOLD && locoPower > 0.01f) {
        freezeFrames++
        if (freezeFrames >= FOG_MIN_DURATION_FRAMES && !fogActive) {
            fogActive = true
            fogEpisodeCount++
        }
    } else {
        // Decay rather than instant reset to avoid flickering
        freezeFrames = kotlin.math.max(0, freezeFrames - 5)
        if (freezeFrames < FOG_MIN_DURATION_FRAMES) {
            fogActive = false
        }
    }
    
    isFreezing = fogActive
    
    // Fog severity from the freeze ratio
    fogSeverity = when {
        fogRatio <= 1.5f -> 0f
        fogRatio <= 2.0f -> ((fogRatio - 1.5f) / 0.5f) * 30f
        fogRatio <= 3.0f -> 30f + ((fogRatio - 2.0f) / 1.0f) * 40f
        else -> 70f + kotlin.math.min((fogRatio - 3.0f) / 2.0f * 30f, 30f)
    }.coerceIn(0f, 100f)
  }

  fun setHeight(cm: Float) {
    // No-op: height is set in the constructor
  }


  /**
   * Get current statistics summary
   */
  fun getSummary(): GaitSummary {
      return GaitSummary(
          totalSteps = totalSteps,
          averageCadence = cadence,
          averageStepLength = stepLength,
          averageSpeed = speed,
          stepVariability = stepVariability,
          totalTurns = turnCount,
          isWalking = isWalking,
          gaitScore = gaitScore,
          bradykinesiaScore = bradykinesiaScore,
          freezingScore = freezingScore,
          fogEpisodeCount = fogEpisodeCount,
          fogRatio = fogRatio.toDouble(),
          gaitType = gaitType
      )
  }

  // ====== FFT State ======
  private val FFT_SIZE = 128           // 50Hz -> 2.56 seconds window
  private val FFT_HALF = FFT_SIZE / 2
  
  // Constants for Freeze Index calculation (50Hz sample rate)
  // Loco Band: ~0.8 - 3.1 Hz
  // Freeze Band: ~3.1 - 8.2 Hz
  private val FOG_RATIO_THRESHOLD = 1.8f // Freeze power is 1.8x Loco power
  private val FOG_MIN_DURATION_FRAMES = 20 // 0.4 sec duration to confirm
  
  // Radix bins for FFT_SIZE = 128
  private val LOCO_BIN_START = 2       // 0.78 Hz
  private val LOCO_BIN_END = 8         // 3.12 Hz
  private val FREEZE_BIN_START = 8     // 3.12 Hz
  private val FREEZE_BIN_END = 21      // 8.20 Hz
 
  // Data buffers for FFT
  // Ring buffer for signal inputs
  private val fftRingBuffer = FloatArray(FFT_SIZE)
  private var fftBufferPos = 0
  private var fftBufferFull = false
  
  // Pre-allocated arrays for FFT work (Prevent GC)
  private val fftReal = FloatArray(FFT_SIZE)
  private val fftImag = FloatArray(FFT_SIZE)

  private var freezeFrames = 0
  private var fogActive = false
  
  // FOG scores exposed to UI
  var fogRatio = 0f
    private set
  var isFreezing = false
    private set
  var fogEpisodeCount = 0
    private set
  var fogSeverity = 0f
    private set
  
  // Turn detection for Smart Inhibit (State)
  private var isTurning = false
  private var turnInhibitCounter = 0
  /**
   * 50 frames = 1.0 s at 50 Hz.
   */
  private val TURN_INHIBIT_FRAMES = 50 // 1.0s refractory window after turn
  
  // ── Band Energy ──
  // Ehi = sqrt(mean(a^2)) over 1 s of the 3-6Hz band
  // Elo = sqrt(mean(a^2)) over 1 s of the 0.5-3Hz band (strict)
  private val E_WIN_FRAMES = SAMPLE_RATE * 60 // 3000 samples = 60s
  /**
   * Holds at most SAMPLE_RATE (50) entries. See updateBandEnergy.
   */
  private val eLowHist = ArrayDeque<Float>()
  private val eHighHist = ArrayDeque<Float>()
  var eLow = 0f; private set
  var eHigh = 0f; private set
  
  // FreezeDetectorV4
  val freezeV4 = FreezeDetectorV4()
  
  // Biquad filter states (Direct Form I)
  // Layout: [z1_in, z2_in, z1_out, z2_out]
  private val sl0 = FloatArray(4); private val sl1 = FloatArray(4)
  private val sh0 = FloatArray(4); private val sh1 = FloatArray(4)

  // ====== Gait Classification State ======
  @Suppress("unused") private val WEINBERG_K = 0.5f
  var gaitType = GaitType.NORMAL
    private set
  var gaitScore = 100.0
    private set
  var bradykinesiaScore = 0.0
    private set
  var freezingScore = 0.0
    private set
  var pdGaitScore = 0.0
    private set

  // ── Energy Gait Analysis ──
  private val walkELowBuf = ArrayDeque<Float>()
  private val walkEHighBuf = ArrayDeque<Float>()
  private val E_RECALC_EVERY = 25

  // ── PD Gait Analysis State ──
  private var eRecalcCounter = 0
  var walkingELowMedian = 0.0
    private set
  var walkingEHighMedian = 0.0
    private set

  var eGaitRiskScore = 0.0
    private set

  // Collects band energies while walking and periodically re-estimates their medians and the energy risk
  private fun updateEnergyFeatures() {
    if (isWalking && eLow > 0f && eHigh > 0f) {
      walkELowBuf.addLast(eLow)
      walkEHighBuf.addLast(eHigh)
      // Capped at 3000 samples, which is 60 s of walking frames, not of elapsed time.
      while (walkELowBuf.size > E_WIN_FRAMES) {
        walkELowBuf.removeFirst()
        walkEHighBuf.removeFirst()
      }
    }
    // Requires 250 walking samples (5 s) before any median is estimated.
    if (walkELowBuf.size < E_MIN_FRAMES) return
    // Pre-increment: medians are recomputed on every 25th call (0.5 s) once the minimum is
    // reached.
    if (++eRecalcCounter % E_RECALC_EVERY != 0) return
    walkingELowMedian = medianOf(walkELowBuf)
    walkingEHighMedian = medianOf(walkEHighBuf)
    eGaitRiskScore = energyRisk(walkingELowMedian, walkingEHighMedian)
  }

  /** Median of the buffered energy values */
  private fun medianOf(buf: ArrayDeque<Float>): Double {
    if (buf.isEmpty()) return 0.0
    val values = buf.toFloatArray()
    values.sort()
    val mid = values.size / 2
    // Even counts average the two middle values.
    return if (values.size % 2 == 1) values[mid].toDouble() else (values[mid - 1] + values[mid]) / 2.0
  }

  private fun energyRisk(eLowMed: Double, eHighMed: Double): Double {
    if (eLowMed <= 0.0 || eHighMed <= 0.0) return 0.0
    // Linear from 0 at the reference median to 1 at the reference × PD ratio. An Elo median of
    // 1.19 × 0.66 = 0.785 gives risk 1.0. Medians above the reference go negative and are clamped
    // to 0 below.
    val eLowRisk = (1.0 - eLowMed / E_REF_LOW) / (1.0 - E_PD_RATIO_LOW)
    val eHighRisk = (1.0 - eHighMed / E_REF_HIGH) / (1.0 - E_PD_RATIO_HIGH)
    val eLowR = (eLowRisk * 100.0).coerceIn(0.0, 100.0)
    val eHighR = (eHighRisk * 100.0).coerceIn(0.0, 100.0)
    // The weights sum to 1.0, so the result stays within 0..100 before the final clamp.
    return (E_WEIGHT_HIGH * eHighR + E_WEIGHT_LOW * eLowR).coerceIn(0.0, 100.0)
  }

  private fun updatePDGaitScore() {
    // 1. Bradykinesia Score (Step length + Cadence + Variability + Speed + Turn count)
    var brady = 0.0
    // Step length penalty below 0.5 m (up to 40)
    brady += when {
      stepLength <= 0.0 || stepLength >= 0.5 -> 0.0
      stepLength >= 0.35 -> (0.5 - stepLength) / 0.15 * 20.0
      // The three bands meet at 0.35 m (20 points) and at 0.20 m (40 points).
      stepLength >= 0.20 -> (0.35 - stepLength) / 0.15 * 20.0 + 20.0
      else -> 40.0
    }
    // Cadence penalty outside 80-120 steps/min (up to 30)
    brady += when {
      cadence <= 0.0 || cadence in 80.0..120.0 -> 0.0
      // 60 or 140 steps/min gives 15 points. Outside that range a 15-point base is added, so
      // cadence 30 gives min(21, 15) + 15 = 30.
      cadence in 60.0..140.0 -> abs(cadence - 100.0) / 40.0 * 15.0
      else -> min(abs(cadence - 100.0) / 50.0 * 15.0, 15.0) + 15.0
    }
    // Step variability penalty above 5% CV (up to 20)
    brady += when {
      stepVariability <= 0.0 || stepVariability < 5.0 -> 0.0
      stepVariability < 10.0 -> (stepVariability - 5.0) / 5.0 * 10.0
      stepVariability < 20.0 -> (stepVariability - 10.0) / 10.0 * 10.0 + 10.0
      else -> 20.0
    }
    // Speed penalty below 1.0 m/s (up to 25)
    brady += when {
      speed <= 0.0 || speed >= 1.0 -> 0.0
      speed >= 0.5 -> (1.0 - speed) / 0.5 * 15.0
      else -> (0.5 - speed) / 0.5 * 10.0 + 15.0
    }
    // Turn count contribution
    brady += when {
      turnCount >= 3 -> 5.0
      // One turn adds 5.0, two turns add 2.5, and three or more add 5.0.
      turnCount >= 1 -> 5.0 * (3 - turnCount) / 2.0
      else -> 0.0
    }
    // Component maxima sum to 120 (40 + 30 + 20 + 25 + 5), so the clamp caps the total at 100.
    bradykinesiaScore = brady.coerceIn(0.0, 100.0)

    // 2. Freezing Score from fog ratio and episode count
    val freezeRatioScore = when {
      fogRatio <= 1.5f -> 0.0
      fogRatio <= 2.0f -> (fogRatio - 1.5f) / 0.5f * 25.0
      fogRatio <= 3.5f -> (fogRatio - 2.0f) / 1.5f * 50.0 + 25.0
      else -> 75.0 + min((fogRatio - 3.5f) / 2.0f * 25.0, 25.0)
    }
    // 5 points per episode, capped at 25 after five episodes.
    val episodeScore = min(fogEpisodeCount * 5.0, 25.0)
    freezingScore = (freezeRatioScore + episodeScore).coerceIn(0.0, 100.0)

    // 3. Energy gait risk
    val energyGait = eGaitRiskScore

    // 4. Overall PD Gait Score
    pdGaitScore = (energyGait * 0.50 + bradykinesiaScore * 0.30 + freezingScore * 0.20).coerceIn(0.0, 100.0)

    // 5. Classify Gait Type
    gaitType = classifyGait()

    // 6. Overall Gait Score
    gaitScore = (100.0 - pdGaitScore).coerceIn(0.0, 100.0)
  }

  private fun classifyGait(): GaitType {
      val hasAnyFog = fogEpisodeCount > 0 || (fogRatio > FOG_RATIO_THRESHOLD)
      val isPd = bradykinesiaScore > 20
      return when {
          hasAnyFog && isPd -> GaitType.MIXED
          hasAnyFog -> GaitType.FREEZING
          isPd -> GaitType.PARKINSONIAN
          else -> GaitType.NORMAL
      }
  }

  // ── Energy Gait Analysis Constants ──
  private val E_REF_LOW = 1.19    // Reference Elo median (m/s²)
  private val E_REF_HIGH = 0.80   // Reference Ehi median (m/s²)
  private val E_PD_RATIO_LOW = 0.66   // PD/reference ratio for Elo
  private val E_PD_RATIO_HIGH = 0.755 // PD/reference ratio for Ehi
  private val E_WEIGHT_HIGH = 0.65
  private val E_WEIGHT_LOW = 0.35
  private val E_MIN_FRAMES = SAMPLE_RATE * 5      // 5 sec minimum (stability filter)
}
