package datapoints;

import androidx.annotation.NonNull;

public interface DataPointListener {
    void onDataPointSet(@NonNull DataPointSource provider, @NonNull String identity);

    void onDataPointRemoved(@NonNull DataPointSource provider, @NonNull String identity);
}
