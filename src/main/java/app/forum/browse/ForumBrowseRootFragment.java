/*
 * Hosts the forum browse list as a child fragment. onCreateView reads the module id from the
 * arguments and inflates the frame layout. onActivityCreated then posts a task that adds a
 * ForumBrowseFragment into that frame, passing the same module id, unless a child with that tag
 * already exists. onResume registers an ActivityFragmentCallback for this fragment with the
 * hosting MainActivity.
 */
package app.forum.browse;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.daily.bible.verse.app.R;

import app.callback.ActivityFragmentCallback;
import app.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {

	private long moduleId;

	public ForumBrowseRootFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// The zero-delay post runs the child transaction on a later turn of the looper, after
			// this callback returns, so the runnable checks isAdded again first.
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isAdded() == false) {
						return;
					}

					// The tag lookup keeps a retained or restored child from being added a second
					// time.
					Fragment listFragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
					if (listFragment == null) {
						listFragment = new ForumBrowseFragment();

						Bundle bundle = new Bundle();
						bundle.putLong("ModuleId", moduleId);
						listFragment.setArguments(bundle);

						listFragment.setRetainInstance(true);

						FragmentTransaction ft = getChildFragmentManager().beginTransaction();
						ft.replace(R.id.forum_browse_root_frame, listFragment, "ForumBrowseFragment");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
					}
				}
			}, 0);

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Bundle args = this.getArguments();
		// Needs an arguments bundle; getLong yields 0 when ModuleId is absent.
		moduleId = args.getLong("ModuleId");

		return inflater.inflate(R.layout.forum_browse_root, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			setMenuVisibility(true);

			MainActivity activity = (MainActivity) getActivity();
			activity.setFragmentCallback(new ActivityFragmentCallback(activity, this));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
}
