/*
 * Displays a PDF named by a server URL. onCreate resolves the URL and registers a
 * download-complete receiver on the activity, and onDestroy unregisters it. onResume checks
 * storage permissions, asking for them with request code 1200 and showing a rationale dialog when
 * needed. Once they are granted, loadOrDownload either renders the file already in the public
 * Downloads directory, named after the URL's last path segment, or enqueues a DownloadManager
 * download. That download's completion broadcast then calls loadPdf. The progress bar appears with
 * the view and is hidden on the first render or on any error.
 */
package com.bradanor.mobilemet.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bradanor.mobilemet.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;

public class PdfViewFragment extends Fragment implements OnErrorListener, OnPageErrorListener, OnRenderListener {
    private static final String TAG = PdfViewFragment.class.getSimpleName();

    private ProgressBar progressBar;
    private PDFView pdfView;
    private Uri fileUri;

    /**
     * Stays null until the first download is enqueued, and also acts as the guard that allows only
     * one enqueue per fragment instance.
     */
    private DownloadManager downloadManager;
    /** The id of this fragment's download, or -1 while none is enqueued. */
    private long downloadId = -1;
    /**
     * Hears every download completing system-wide, and loads the file only when it is this
     * fragment's download.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId)
                loadPdf();
        }
    };

    BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * The path is the public Downloads directory plus "/" plus the name, so "report.pdf" becomes
     * <Downloads>/report.pdf. This is the same place the download request writes to.
     */
    private File getDownloadFile(String fileName) {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(path.getPath() + "/" + fileName);
    }

    //<editor-fold desc="lifecycle">
    String url = "";
    /**
     * The URL is passed under "url". onCreate falls back to "" when it is absent.
     */
    public static PdfViewFragment newInstance(String url){
        PdfViewFragment pdfViewFragment = new PdfViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        pdfViewFragment.setArguments(bundle);
        return pdfViewFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        url = bundle.getString("url", "");
        // The URL is expanded by serverUrl before parsing, and its last path segment later serves
        // as the local file name.
        fileUri = Uri.parse(com.sybemex.forecastsdk.utils.Util.serverUrl(url));
        // The receiver is registered on the activity for the whole fragment lifetime, not just
        // while the view exists.
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pdf_view_activity, container, false);

        pdfView = view.findViewById(R.id.pdfView);
        progressBar = view.findViewById(R.id.progress);
        progressBar.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(downloadReceiver);
    }

    //</editor-fold>

    //<editor-fold desc="Permission">
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 1200 matches the code used by both requestPermissions calls. Only the first result is
        // checked, and an empty result array counts as denial and backs out of the screen.
        if (requestCode == 1200) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadOrDownload();
            } else {
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // loadOrDownload can be reached both from here and from the permission result. The
        // downloadManager check keeps this to a single enqueue.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadOrDownload();
        } else {
            // When neither permission needs a rationale, the system prompt is shown directly.
            // Otherwise a dialog explains the need first, and cancelling it leaves the screen.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1200);
            } else {
                new AlertDialog.Builder(getContext())
                        .setTitle("Storage Permission Needed")
                        .setMessage("Storage permission is required to download and present this PDF.")
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1200);
                            }
                        })
                        .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().onBackPressed();
                            }
                        })
                        .create().show();
            }
        }
    }

    private void loadOrDownload() {
        File downloadFile = getDownloadFile(fileUri.getLastPathSegment());
        // A file with the same name already in Downloads is rendered at once and is not fetched
        // again.
        if (downloadFile.exists()) {
            loadPdf();
        } else {
            if (downloadManager == null) {
                downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(fileUri);
                request.setVisibleInDownloadsUi(true);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The destination uses the same directory and name as getDownloadFile, so the
                // existence check and loadPdf find what was downloaded.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileUri.getLastPathSegment());
                downloadId = downloadManager.enqueue(request);
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="pdf">
    private void loadPdf() {
        // Renders from the local file starting at page 0, with 10 units of spacing between pages
        // and each page fitted in both directions. Errors and the first render call back into this
        // fragment.
        pdfView
                .fromFile(getDownloadFile(fileUri.getLastPathSegment()))
                .defaultPage(0)
                .enableAnnotationRendering(false)
                .scrollHandle(new DefaultScrollHandle(getContext()))
                .spacing(10)
                .pageFitPolicy(FitPolicy.BOTH)
                .fitEachPage(true)
                .onError(this)
                .onPageError(this)
                .onRender(this)
                .load();
    }

    @Override
    public void onError(Throwable t) {
        Log.e(TAG, "onError", t);
        hideProgress();
    }

    @Override
    public void onPageError(int page, Throwable t) {
        // The braces are printed literally, so page 3 logs "onPageError ({3})".
        Log.e(TAG, String.format("onPageError ({%d})", page), t);
        hideProgress();
    }

    @Override
    public void onInitiallyRendered(int nbPages) {
        Log.d(TAG, String.format("onInitiallyRendered of %d", nbPages));
        hideProgress();
    }

    private void hideProgress() {
        // Called on the first render or on any error, so a failed load also stops the spinner.
        progressBar.setVisibility(View.GONE);
    }
    //</editor-fold>
}
