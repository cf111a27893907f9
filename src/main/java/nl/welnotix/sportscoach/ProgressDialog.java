/*
 * Wraps an Android Dialog that shows a progress bar and a "pos/max" label under a title with the
 * app icon; showProgress updates and displays it, and cancel closes it.
 */
package nl.welnotix.sportscoach;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialog {

	private Dialog progressDialog;
	private ProgressBar progressBar;
	private TextView progressText;

	public ProgressDialog(Context context, String title) {
		progressDialog = new Dialog(context);
		progressDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		progressDialog.setContentView(R.layout.progress);
		progressDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.appimg);
		progressDialog.setTitle(title);
		progressDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.appimg);
		// These views belong to R.layout.progress, so they can be found only after setContentView.
		progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
		progressText = (TextView)progressDialog.findViewById(R.id.progressText);
	}

	public void showProgress(int pos, int max) {
		// Max is set before progress because ProgressBar clamps progress to its current max.
		progressBar.setMax(max);
		progressBar.setProgress(pos);
		progressText.setText(pos + "/" + max);
		progressDialog.show();
	}

	public void cancel() {
		progressDialog.cancel();
	}


}
