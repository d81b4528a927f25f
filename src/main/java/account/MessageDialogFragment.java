/*
 * Shows one message in a dialog whose OK button dismisses it. showDialog translates the message,
 * removes any fragment tagged "dialog" and shows a new one under that tag in the same transaction,
 * so at most one such dialog is shown; dismissDialog removes it. The text travels through the
 * arguments bundle that newInstance fills and onCreate reads.
 */
package account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.ui.ErrorMessages;
import de.pelnevan.comuniodroid.R;

public class MessageDialogFragment extends DialogFragment {

	private String text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments holding a "text" entry, as newInstance sets them.
		text = getArguments().getString("text");
		int style = DialogFragment.STYLE_NORMAL, theme = android.R.style.Theme_Dialog;
		{
			setStyle(style, theme);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_fragment, container, false);
		TextView t = (TextView) view.findViewById(R.id.dialogText);
		t.setText(text);

		Button button = (Button) view.findViewById(R.id.buttonOk);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
		return view;
	}

	public static void dismissDialog(FragmentActivity activity) {

		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.commit();
	}

	public static void showDialog(FragmentActivity activity, String message) {

		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}

		message = ErrorMessages.translate(activity, message);
		MessageDialogFragment newFragment;

		try {
			// A finishing or destroyed activity shows nothing.
			if (!activity.isFinishing() && !activity.isDestroyed()) {
				newFragment = MessageDialogFragment.newInstance(message);
				newFragment.show(ft, "dialog");
			}
		} catch (IllegalStateException e) {
			// If show is refused, for example after the activity saved its state, the message
			// appears as a long toast instead.
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Use this factory so the text is stored in the arguments bundle that onCreate reads.
	 */
	private static MessageDialogFragment newInstance(String text) {
		MessageDialogFragment f = new MessageDialogFragment();

		Bundle args = new Bundle();
		args.putString("text", text);
		f.setArguments(args);

		return f;
	}
}
