/*
 * The callback Job.complete() makes, after the job's completed flag is set.
 */
package jobs;

import androidx.annotation.NonNull;

public interface JobListener {
    void onJobCompleted(@NonNull Job job);
}
