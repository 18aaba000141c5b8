/*
 * Turns the camera into a code scanner and hands the first decoded text to a listener, then leaves
 * this screen. The scanner's preview starts in onResume and its resources are released in onPause.
 * A tap on the view starts the preview again.
 */
package id.go.garledor.simas.main.dashboard;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;

import id.go.garledor.simas.R;
import id.go.garledor.simas.main.BaseContainerFragment;
import id.go.garledor.simas.main.BaseFragment;

public class ScaneBarcode extends BaseFragment {
    /**
     * Properties
     */
    View fragment;
    /**
     * Created once with the view, and used by onResume and onPause.
     */
    private CodeScanner mCodeScanner;
    private OnBarcodeListener onBarcodeListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(this.fragment == null) {
            this.fragment = inflater.inflate(R.layout.fragment_scanebarcode, null);

            CodeScannerView scannerView = this.fragment.findViewById(R.id.scanner_view);
            // ZXing Code Scanner
            mCodeScanner = new CodeScanner(getActivity(), scannerView);
            mCodeScanner.setDecodeCallback(new DecodeCallback() {
                @Override
                public void onDecoded(@NonNull final Result result) {
                    // The result is passed to the UI thread, because views and the fragment back
                    // stack are touched next.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Back may have been pressed since the code was decoded.
                            if (!isAdded()) return;
                            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // A 500 ms vibration confirms the scan; VibrationEffect is used
                                // from API 26, and the older call before that.
                                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                            } else {
                                vibrator.vibrate(500);
                            }

                            // The listener gets the text before this screen is popped, so it can
                            // open its own dialog at once.
                            if(onBarcodeListener != null) onBarcodeListener.onSuccess(result.getText());
                            ((BaseContainerFragment) getParentFragment()).popFragment();
                        }
                    });
                }
            });

            scannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the view restarts the camera preview.
                    mCodeScanner.startPreview();
                }
            });
        }

        return this.fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        mCodeScanner.startPreview();
    }

    @Override
    public void onPause() {
        // Releases the camera as the screen leaves the foreground; onResume starts it again.
        mCodeScanner.releaseResources();
        super.onPause();
    }

    public void setOnBarcodeListener(OnBarcodeListener listener) {
        onBarcodeListener = listener;
    }

    public interface OnBarcodeListener {
        void onSuccess(String text);
    }
}
