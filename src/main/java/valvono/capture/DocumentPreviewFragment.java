/*
 * The view model comes from the activity's store, so this fragment sees what the capture screens
 * saved. Both buttons share one listener, which tells them apart by identity and disables both
 * before answering. The answer leaves only as a package broadcast whose boolean extra, keyed by
 * the action string itself, is true for accept and false for repeat.
 */
package valvono.capture;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.talbetro.lifecycle.DasSavedStateViewModelFactory;
import com.talbetro.lifecycle.VeridasPackageBroadcastHelper;
import com.talbetro.vddocumentcapture.R;
import com.talbetro.vddocumentcapture.model.DocumentClassificationViewModel;

/**
 * Shows the last capture (checkImagePath of the view model) with accept and repeat buttons. The
 * activity decides what comes next from the documentValidated broadcast: accept goes on, repeat
 * captures the same face again.
 */
public class DocumentPreviewFragment extends Fragment {
    /**
     * Used both as the broadcast action and as the key of its boolean extra.
     */
    public static final String DOCUMENT_VALIDATED = "com.veridas.documentCapture.checkDocument.documentValidated";

    public DocumentPreviewFragment() {
        super(R.layout.fragment_document_preview);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The activity's view model, got the way DasFragment gets it.
        FragmentActivity activity = requireActivity();
        // The factory only matters when no model is stored yet; ViewModelProvider returns the
        // instance already kept for this class in the activity's store.
        DasSavedStateViewModelFactory factory = new DasSavedStateViewModelFactory(getResources(), activity, new Bundle());
        DocumentClassificationViewModel viewModel = new ViewModelProvider(activity, factory).get(DocumentClassificationViewModel.class);

        ImageView image = view.findViewById(R.id.vd_document_preview_image);
        // Decoded on the UI thread; a file that can't be decoded yields null, which leaves the
        // image empty.
        image.setImageBitmap(BitmapFactory.decodeFile(viewModel.getCheckImagePath()));

        final View accept = view.findViewById(R.id.vd_document_preview_accept);
        final View repeat = view.findViewById(R.id.vd_document_preview_repeat);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // One answer per preview: a second tap would move the capture on twice.
                accept.setEnabled(false);
                repeat.setEnabled(false);
                Intent intent = new Intent(DOCUMENT_VALIDATED).putExtra(DOCUMENT_VALIDATED, button == accept);
                // Nothing here enables the buttons again, so the next answer needs a new preview.
                VeridasPackageBroadcastHelper.INSTANCE.send(requireContext(), intent);
            }
        };
        accept.setOnClickListener(listener);
        repeat.setOnClickListener(listener);
    }
}
