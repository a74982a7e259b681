/*
 * Shows one module's topics in a two-line list, with the title over the author, loaded by a
 * background task as soon as the view is created. The module id, the display mode, and the forum
 * id or search query come from the fragment arguments: Search mode calls
 * ForumManager.searchTopics, and any other mode calls getTopics. A progress bar shows while
 * loading. Afterwards an empty view marks an empty or failed result, and a failure also shows the
 * server's message in a toast.
 */
package app.forum.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.daily.bible.verse.app.R;

import java.util.List;

import app.core.helper.BackgroundTask;
import app.core.model.forum.DisplayMode;
import app.data.model.ForumTopic;
import app.service.ForumService;
import app.util.DimensionUtils;

/**
 * Lists a forum's topics (DisplayMode.Browse) or the topics matching ARG_SEARCH_QUERY
 * (DisplayMode.Search): title and author.
 */
public class ForumTopicFragment extends Fragment {

    private ApplicationContext appContext;
    private ListView listView;
    private TextView emptyView;
    private View progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_conversation_box, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appContext = (ApplicationContext) requireActivity().getApplicationContext();
        listView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.empty);
        progressBar = view.findViewById(R.id.progress);

        // In MainActivity the toolbar and search bar lie over the list.
        if (getActivity() instanceof MainActivity) {
            // The spacer is 56 + 54 = 110 dp high, e.g. 220 px at density 2, so the first topic
            // starts below the overlaying bars.
            View spacer = new View(getActivity());
            spacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    DimensionUtils.dpToPx(appContext, 56 + 54)));
            // Passing false makes the header unselectable, so taps on it do nothing.
            listView.addHeaderView(spacer, null, false);
        }
        // The task starts each time the view is created, so returning to this fragment from the
        // back stack reloads the topics.
        new LoadTopicsTask().execute();
    }

    private class LoadTopicsTask extends BackgroundTask<Void, Void, ForumService.ServiceResult<List<ForumTopic>>> {
        /**
         * Read when the task is created on the main thread, before doInBackground uses it on the
         * worker thread.
         */
        private final Bundle args = getArguments();

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public ForumService.ServiceResult<List<ForumTopic>> doInBackground(Void... params) {
            long moduleId = args.getLong("ARG_MODULE_ID");
            // Any mode other than Search, including a missing one, falls through to browsing by
            // ARG_FORUM_ID.
            if (args.getSerializable("ARG_DISPLAY_MODE") == DisplayMode.Search) {
                return appContext.forumManager.searchTopics(moduleId, args.getString("ARG_SEARCH_QUERY"));
            }
            return appContext.forumManager.getTopics(moduleId, args.getString("ARG_FORUM_ID"));
        }

        @Override
        public void onPostExecute(ForumService.ServiceResult<List<ForumTopic>> result) {
            // The request can outlast the fragment; once the fragment is detached its views are
            // gone from screen and getString would throw, so the result is dropped.
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            if (result.success) {
                listView.setAdapter(new TopicAdapter(result.data));
                // A successful result always carries a list, possibly empty, because ForumService
                // fills data on success.
                emptyView.setVisibility(result.data.isEmpty() ? View.VISIBLE : View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                // A null or empty message falls back to the standard error text, as happens when
                // the request threw before the server answered.
                String message = result.message != null && result.message.length() > 0 ? result.message
                        : getString(R.string.standard_error_message);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        }
    }

    private class TopicAdapter extends ArrayAdapter<ForumTopic> {
        TopicAdapter(List<ForumTopic> topics) {
            // text1 is the field ArrayAdapter fills with toString; getView overwrites it with the
            // title straight away.
            super(requireActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, topics);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ForumTopic topic = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(topic.title);
            ((TextView) view.findViewById(android.R.id.text2)).setText(topic.author);
            return view;
        }
    }
}
