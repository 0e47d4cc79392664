/*
 * Tracks the progress of one byte-oriented transfer that is split into blocks of
 * FPBLEFileTransferConstants.BLOCK_SIZE, counting sent blocks and bytes as packets go out and
 * timing the run from transferStarted to transferFinished. The sender asks
 * getNumOfBytesForNextPacket for each packet's size and then reports it through sentPacket. A
 * Bundle round trip through getBundle and the Bundle constructor carries the full state. The
 * counters feed the progress, remaining-time and rate figures, which the UI-string methods wrap in
 * localized resources from the application instance.
 */
package com.norbeza.api.models.file_transfer;

import android.os.Bundle;

import com.norbeza.api.FPApiApplication;
import com.norbeza.api.R;
import com.norbeza.api.ble.file_transfer.FPFileTransferManager;
import com.norbeza.api.constants.FPBLEFileTransferConstants;
import com.norbeza.api.utilities.FPLogFilter;

import java.util.concurrent.TimeUnit;

/**
 * Holds relevant file transfer information
 *
 */
public class FPFileTransferInfo {
  private static final String TAG = FPFileTransferManager.class.getSimpleName();

  /**
   * Bundle keys shared by getBundle and the Bundle constructor; changing one side breaks the round
   * trip.
   */
  private final static String TOTAL_BLOCKS      = "TOTAL_BLOCKS";
  private final static String TOTAL_BYTES       = "TOTAL_BYTES";
  private final static String SENT_BLOCKS       = "SENT_BLOCKS";
  private final static String SENT_BYTES        = "SENT_BYTES";
  private final static String DID_SUCCEED       = "DID_SUCCEED";
  private final static String LAST_PACKET_LEN   = "LAST_PACKET_LEN";
  private final static String START_TIME        = "START_TIME";
  private final static String TOTAL_TIME        = "TOTAL_TIME";

  private int obTotalBlocks;
  private int obTotalBytes;
  private int obSentBlocks;
  private int obSentBytes;
  private boolean obDidTransferSucceeded = false;
  private int obLastSentPacketLength;
  private long obStartTransferTimeInMillis;
  private long obElapsedTimeInMillis;

  /**
   *
   * @param arTotalBytes  the number of total bytes to transfer
   */
  public FPFileTransferInfo(int arTotalBytes) {
    this.obTotalBytes = arTotalBytes;
    // Integer division counts only full blocks; the remainder check below adds one more block for
    // a partial tail, so a size of 2.5 blocks gives 3.
    this.obTotalBlocks = arTotalBytes / FPBLEFileTransferConstants.BLOCK_SIZE;

    if (obTotalBytes % FPBLEFileTransferConstants.BLOCK_SIZE != 0) {
      obTotalBlocks++;
    }
    obSentBytes = 0;
    obSentBlocks = 0;
  }

  /**
   * Rebuilds state saved by getBundle; a missing key reads as Bundle's default of 0 or false.
   */
  public FPFileTransferInfo(Bundle arBundle) {
    obTotalBlocks             = arBundle.getInt(TOTAL_BLOCKS);
    obTotalBytes              = arBundle.getInt(TOTAL_BYTES);
    obSentBytes               = arBundle.getInt(SENT_BYTES);
    obSentBlocks              = arBundle.getInt(SENT_BLOCKS);
    obDidTransferSucceeded    = arBundle.getBoolean(DID_SUCCEED);
    obLastSentPacketLength    = arBundle.getInt(LAST_PACKET_LEN);
    obStartTransferTimeInMillis = arBundle.getLong(START_TIME);
    obElapsedTimeInMillis     = arBundle.getLong(TOTAL_TIME);
  }

  public Bundle getBundle() {
    Bundle rvBundle = new Bundle();

    rvBundle.putInt(TOTAL_BLOCKS, obTotalBlocks);
    rvBundle.putInt(TOTAL_BYTES, obTotalBytes);
    rvBundle.putInt(SENT_BLOCKS, obSentBlocks);
    rvBundle.putInt(SENT_BYTES, obSentBytes);
    rvBundle.putBoolean(DID_SUCCEED, obDidTransferSucceeded);
    rvBundle.putInt(LAST_PACKET_LEN, obLastSentPacketLength);
    rvBundle.putLong(START_TIME, obStartTransferTimeInMillis);
    rvBundle.putLong(TOTAL_TIME, obElapsedTimeInMillis);

    return rvBundle;
  }

  /**
   *
   * @return the total bytes of file
   */
  public int getTotalBytes() {
    return obTotalBytes;
  }

  /**
   *
   * @return the total number of bytes sent
   */
  public int getSentBytes() {
    return obSentBytes;
  }

  public boolean didTransferSucceeded() {
    return obDidTransferSucceeded;
  }

  public void setTransferSucceeded(boolean arTransferSucceeded) {
      obDidTransferSucceeded = arTransferSucceeded;
  }

  /**
   *
   * @return the number of bytes for the subsequent packet sent over the BLE
   */
  public int getNumOfBytesForNextPacket() {
    // Remaining bytes capped at one block, so every packet is a full block except possibly the
    // last, and the result is 0 once everything is sent.
    int rvNumBytes = obTotalBytes - obSentBytes;

    if (rvNumBytes > FPBLEFileTransferConstants.BLOCK_SIZE) {
      rvNumBytes = FPBLEFileTransferConstants.BLOCK_SIZE;
    }

    return rvNumBytes;
  }


  /**
   * Calculates the time remaining based on the number of blocks left to transfer and the BLE interval
   *
   * @param arInterval    the interval to use to calculate the remaining time
   * @return              time in seconds
   */
  public int getTimeRemainingInSeconds(int arInterval) {
    // The interval is taken as milliseconds per block; for example, 10 remaining blocks at 150 ms
    // give 1.5 s, which ceil rounds up to 2.
    float loIntervalFlt = arInterval / 1000f;
    int loRemainingBlocks = obTotalBlocks - obSentBlocks;
    int rvRemainingTime = (int) Math.ceil(loRemainingBlocks * loIntervalFlt);
    return rvRemainingTime;
  }

  public String getFormattedTimeRemaining(int arInterval) {
    return formattedTimeFromSeconds(getTimeRemainingInSeconds(arInterval));
  }

  public float getProgressPercentage() {
    // The cast makes this floating-point division; 3 of 12 blocks gives 0.25, returned as 25.0.
    float rvProgressValue = (float) obSentBlocks / obTotalBlocks;
    return rvProgressValue * 100f;
  }

  /**
   *
   * @return the number of Kbytes/sec of the transfer
   */
  public float getTransferRate() {
    float rvTransferRate = 0.0f;
    // Elapsed milliseconds are truncated to whole seconds, so a run shorter than one second
    // reports a rate of 0.
    long loElapsedTimeInSeconds = obElapsedTimeInMillis / 1000;
    if (loElapsedTimeInSeconds > 0) {
      rvTransferRate = obTotalBytes / loElapsedTimeInSeconds / 1000f;   //in kbytes/sec
    }
    return rvTransferRate;
  }

  /**
   * Counts one block per call whatever its size, so callers should send packets sized by
   * getNumOfBytesForNextPacket to keep the block and byte counts in step.
   */
  public void sentPacket(int arNumOfBytesSentInWrite) {
    obLastSentPacketLength = arNumOfBytesSentInWrite;
    ++obSentBlocks;
    obSentBytes += arNumOfBytesSentInWrite;
  }

  /**
   * Resets only the progress counters and start time; the totals, success flag, last packet length
   * and elapsed time are kept for a retry.
   */
  public void sentFailed() {
    obSentBlocks = 0;
    obSentBytes = 0;
    obStartTransferTimeInMillis = 0;
  }

  public void transferStarted() {
    obStartTransferTimeInMillis = System.currentTimeMillis();
  }

  public void transferFinished() {
    // Needs transferStarted to have run first; otherwise the start time is 0 and the result is the
    // full current epoch time.
    obElapsedTimeInMillis = System.currentTimeMillis() - obStartTransferTimeInMillis;
    FPLogFilter.i(TAG, "Transfer finished in " + obElapsedTimeInMillis / 1000 + " seconds");
  }


  public String getFormattedElapsedTime() {
    String rvElapsedTime;
    float loElapsedTimeInSeconds = obElapsedTimeInMillis / 1000f;
    // Under a minute the value is shown as whole seconds, truncated; otherwise as fractional
    // minutes, so 90000 ms becomes 1.5 minutes.
    if (loElapsedTimeInSeconds < 60f) {
      rvElapsedTime = FPApiApplication.instance().getString(R.string.transfer_seconds, (int) loElapsedTimeInSeconds);
    } else {
      rvElapsedTime = FPApiApplication.instance().getString(R.string.transfer_minutes, loElapsedTimeInSeconds / 60f);
    }
    return rvElapsedTime;
  }

  /**
   *
   * @return the success or failure message including the elapsed time
   */
  public String getResultUIString() {
    String rvResult;
    if (obDidTransferSucceeded) {
      rvResult = FPApiApplication.instance().getString(R.string.firmware_completion_status_success, getFormattedElapsedTime());
    } else {
      rvResult = FPApiApplication.instance().getString(R.string.firmware_completion_status_failure, getFormattedElapsedTime());
    }
    return rvResult;
  }

  /**
   *
   * @return the total transfer time message
   */
  public String getElapsedTimeUIString() {
    return FPApiApplication.instance().getString(R.string.total_transfer_time, getFormattedElapsedTime());
  }

  /**
   *
   * @return the transfer rate message
   */
  public String getTransferRateUIString() {
    return FPApiApplication.instance().getString(R.string.transfer_rate, getTransferRate());
  }


  /**
   *
   * @param arInterval  the BLE interval in milliseconds, 0 for the default message
   * @return the estimated time remaining message (hh:mm:ss)
   */
  public String getTimeRemainingUIString(int arInterval) {
    // An interval of 0 selects the fixed default text and skips the time estimate.
    String loTimeRemainingUIString = (arInterval == 0) ?
        FPApiApplication.instance().getString(R.string.file_transfer_estimated_time_remaining_default) :
        FPApiApplication.instance().getString(R.string.file_transfer_estimated_time_remaining, getFormattedTimeRemaining(arInterval));
    return loTimeRemainingUIString;
  }

  /**
   *
   * @return the progress percentage message
   */
  public String getProgressPercentageUIString() {
    return FPApiApplication.instance().getString(R.string.file_transfer_sending_percent, getProgressPercentage());
  }




  /***************************************
   * Private methods
   **************************************/
  private String formattedTimeFromSeconds(int arSeconds) {
    // The value is split into hours, then the minutes left after whole hours, then the seconds
    // left after whole minutes; 3725 s formats as 01:02:05.
    long loMillis = arSeconds * 1000;
    String loFormattedString =
        String.format("%02d:%02d:%02d",
            TimeUnit.MILLISECONDS.toHours(loMillis),
            TimeUnit.MILLISECONDS.toMinutes(loMillis) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(loMillis)),
            TimeUnit.MILLISECONDS.toSeconds(loMillis) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(loMillis)));
    return loFormattedString;
  }

}
