// Stand-in for the Google Maps Android API (com.google.android.gms.maps.SupportMapFragment),
// which is not served in a support-library (pre-AndroidX) version. It shows an empty frame and
// hands its GoogleMap to the callbacks once its view exists, on the main thread; it draws nothing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;
    private boolean viewReady;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (map == null) {
            map = new GoogleMap(view.getContext());
        }
        viewReady = true;
        deliverLater();
    }

    @Override
    public void onDestroyView() {
        viewReady = false;
        pending.clear();
        super.onDestroyView();
    }

    /** Must be called on the main thread; the callback runs later, once the map is ready. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        pending.add(callback);
        if (viewReady) {
            deliverLater();
        }
    }

    private void deliverLater() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!viewReady) {
                    return;
                }
                List<OnMapReadyCallback> ready = new ArrayList<>(pending);
                pending.clear();
                for (OnMapReadyCallback callback : ready) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
