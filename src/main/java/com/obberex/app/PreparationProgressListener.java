/*
 * Callback reporting progress as a stage count, label and percentage.
 */
package com.obberex.app;

public interface PreparationProgressListener {
    void onProgress(int stage, int totalStages, String label, int percent);
}
